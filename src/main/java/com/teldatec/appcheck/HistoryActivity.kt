/*
 * Lists the latest inspection records and opens DetailActivity with a record's id when its card is
 * tapped. onCreate calls load, which fetches up to 60 records with the session token and rebuilds
 * the container on the UI side. Each record becomes a card built by card. An empty result shows a
 * hint instead.
 */
package com.teldatec.appcheck

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** 检查记录列表；点击进入详情 */
class HistoryActivity : AppCompatActivity() {
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scroll)
        container = findViewById(R.id.container)
        findViewById<TextView>(R.id.tvTitle).text = "检查记录"
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        load()
    }

    private fun load() {
        val tip = TextView(this).apply { text = "正在加载…"; setPadding(0, U.dp(this@HistoryActivity, 20), 0, 0); setTextColor(0xFF6B7280.toInt()) }
        // Clearing first means only the tip shows while the request is pending.
        container.removeAllViews(); container.addView(tip)
        Api.bg {
            try {
                // The limit=60 query caps how many records the list can show.
                val d = Api.call("GET", "/api/inspections?limit=60", null, Session.token(this@HistoryActivity))
                Api.ui {
                    val arr = d.getJSONArray("items")
                    // Drops the loading tip before the cards or the empty-state hint are added.
                    container.removeAllViews()
                    if (arr.length() == 0) {
                        container.addView(TextView(this).apply { text = "还没有检查记录，去新建一张检查单吧。"; setTextColor(0xFF6B7280.toInt()); setPadding(0, U.dp(this@HistoryActivity, 20), 0, 0) })
                    } else {
                        for (i in 0 until arr.length()) container.addView(card(arr.getJSONObject(i)))
                    }
                }
            } catch (e: Exception) { Api.ui { tip.text = "加载失败：" + (e.message ?: "") } }
        }
    }

    private fun card(o: JSONObject): LinearLayout {
        // The id is read once here and captured by the click listener, and DetailActivity reads it
        // under the same "id" key.
        val id = o.optInt("id"); val abn = o.optInt("abnormal_count")
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(U.dp(this@HistoryActivity, 14), U.dp(this@HistoryActivity, 12), U.dp(this@HistoryActivity, 14), U.dp(this@HistoryActivity, 12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = U.dp(this@HistoryActivity, 10) }
            setOnClickListener { startActivity(Intent(this@HistoryActivity, DetailActivity::class.java).putExtra("id", id)) }
            addView(TextView(this@HistoryActivity).apply {
                text = "机位 ${o.optString("position")} · ${o.optString("inspect_date")}"
                textSize = 14f; setTextColor(0xFF111827.toInt()); setTypeface(null, Typeface.BOLD)
            })
            val unit = o.optString("maintain_unit"); val cu = o.optString("customer_unit")
            // The inspector part is always included, and the unit parts are added only when
            // non-empty. For example, inspector A and customer unit B with no maintenance unit
            // join to "维保人 A · 被维保单位 B".
            val parts = mutableListOf("维保人 " + o.optString("inspector"))
            if (unit.isNotEmpty()) parts.add("维保单位 $unit"); if (cu.isNotEmpty()) parts.add("被维保单位 $cu")
            addView(TextView(this@HistoryActivity).apply { text = parts.joinToString(" · "); textSize = 12f; setTextColor(0xFF6B7280.toInt()); setPadding(0, U.dp(this@HistoryActivity, 4), 0, 0) })
            addView(TextView(this@HistoryActivity).apply {
                // Unlike the detail screen, the all-normal text still shows the item total. Red
                // marks cards with abnormal items, and green marks the rest.
                text = if (abn > 0) "异常 ${abn} 项 / 共 ${o.optInt("total_items")} 项" else "全部正常 · ${o.optInt("total_items")} 项"
                textSize = 12f
                setTextColor(if (abn > 0) 0xFFE02424.toInt() else 0xFF0E9F6E.toInt())
                setPadding(0, U.dp(this@HistoryActivity, 6), 0, 0)
            })
        }
    }

}
