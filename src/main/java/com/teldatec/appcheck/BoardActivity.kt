/*
 * Builds a statistics board from a single GET of /api/board and lays it out in code inside the
 * scrolling container. load puts up a loading hint and makes the request in the block handed to
 * Api.bg. It then passes the parsed object through Api.ui to render, or writes the error message
 * into that same hint. render clears the container and appends, in order, four summary cards, one
 * bar row per position scaled against maxCount, one row per inspector and one row per recent
 * record. The builders statCard, sectionTitle, emptyTip, nameRow and barRow each return a fresh
 * view and share no state.
 */
package com.teldatec.appcheck

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class BoardActivity : AppCompatActivity() {
    /**
     * Holds every generated view; it is assigned in onCreate before load runs, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scroll)
        container = findViewById(R.id.container)
        findViewById<TextView>(R.id.tvTitle).text = "展板 · 维保统计"
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // Must come after the container lookup because load writes into the container straight
        // away.
        load()
    }

    private fun load() {
        val hint = TextView(this).apply { text = "正在加载统计数据…"; setPadding(0, U.dp(this@BoardActivity,20), 0, 0) }
        // Clearing first means a repeated load never stacks a second hint, and keeping the hint
        // reference lets the failure branch rewrite it in place.
        container.removeAllViews(); container.addView(hint)
        Api.bg {
            try {
                // Any exception thrown here lands in the catch below; a null message leaves only
                // the fixed prefix on screen.
                val res = Api.call("GET", "/api/board", null, Session.token(this))
                Api.ui { render(res) }
            } catch (e: Exception) { Api.ui { hint.text = "加载失败：${e.message ?: ""}" } }
        }
    }

    private fun render(res: JSONObject) {
        // Removing all views also drops the loading hint that load added.
        container.removeAllViews()
        // getJSONObject throws if "summary" is missing, whereas the three lists below use
        // optJSONArray and fall back to an empty tip when absent or empty.
        val s = res.getJSONObject("summary")
        // 汇总卡片 2x2
        val row1 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // optInt yields 0 for a missing key, so an absent count shows as "0".
        row1.addView(statCard("累计检查单", s.optInt("total").toString()))
        row1.addView(statCard("本月检查", s.optInt("month").toString()))
        container.addView(row1)
        val row2 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, U.dp(this@BoardActivity,10), 0, 0) }
        row2.addView(statCard("异常项数量", s.optInt("abnormal_items").toString()))
        // The rate is printed as a raw double followed by a percent sign, e.g. 12.5 becomes
        // "12.5%" and a missing value becomes "0.0%".
        row2.addView(statCard("异常率", "${s.optDouble("abnormal_rate",0.0)}%"))
        container.addView(row2)

        // 按机位柱状
        container.addView(sectionTitle("按机位统计"))
        val pos = res.optJSONArray("by_position")
        if (pos == null || pos.length() == 0) container.addView(emptyTip("暂无数据"))
        else {
            // The largest "n" is computed once so every bar shares the same scale.
            val max = maxCount(pos)
            for (i in 0 until pos.length()) {
                val o = pos.getJSONObject(i)
                container.addView(barRow(o.optString("position"), o.optInt("n"), max, o.optInt("abn")))
            }
        }

        // 按人员
        container.addView(sectionTitle("按维保人统计"))
        val workers = res.optJSONArray("by_worker")
        if (workers == null || workers.length() == 0) container.addView(emptyTip("暂无数据"))
        else for (i in 0 until workers.length()) {
            val o = workers.getJSONObject(i)
            container.addView(nameRow(o.optString("inspector"), "检查 ${o.optInt("n")} 次 · 异常 ${o.optInt("abn")} 项"))
        }

        // 最近记录
        container.addView(sectionTitle("最近检查记录"))
        val recent = res.optJSONArray("recent")
        if (recent == null || recent.length() == 0) container.addView(emptyTip("暂无记录"))
        else for (i in 0 until recent.length()) {
            val o = recent.getJSONObject(i)
            val abn = o.optInt("abnormal_count")
            val line1 = "${o.optString("inspect_date")} · ${o.optString("position")}"
            val line2 = "${o.optString("inspector")} · 异常 $abn 项"
            container.addView(nameRow(line1, line2))
        }
    }

    private fun maxCount(arr: JSONArray): Int {
        // Starting at 1 keeps the divisor in barRow above zero even when every count is 0 or no
        // entry has an "n".
        var m = 1
        for (i in 0 until arr.length()) m = maxOf(m, arr.getJSONObject(i).optInt("n"))
        return m
    }

    private fun statCard(label: String, value: String): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(U.dp(this@BoardActivity,14), U.dp(this@BoardActivity,14), U.dp(this@BoardActivity,8), U.dp(this@BoardActivity,14))
            // Width 0 with weight 1 makes the two cards in a row split its width equally.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        card.addView(TextView(this).apply { text = value; textSize = 22f; setTextColor(0xFF1F5FD0.toInt()); setTypeface(null, Typeface.BOLD) })
        card.addView(TextView(this).apply { text = label; textSize = 12f; setTextColor(0xFF6B7280.toInt()); setPadding(0, U.dp(this@BoardActivity,4), 0, 0) })
        return card
    }

    private fun sectionTitle(t: String) = TextView(this).apply {
        text = t; textSize = 14f; setTextColor(0xFF111827.toInt()); setTypeface(null, Typeface.BOLD)
        setPadding(0, U.dp(this@BoardActivity,18), 0, U.dp(this@BoardActivity,8))
    }
    private fun emptyTip(t: String) = TextView(this).apply { text = t; textSize = 13f; setTextColor(0xFF9AA3AF.toInt()); setPadding(0, U.dp(this@BoardActivity,6), 0, U.dp(this@BoardActivity,6)) }

    private fun nameRow(left: String, right: String): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(U.dp(this@BoardActivity,12), U.dp(this@BoardActivity,10), U.dp(this@BoardActivity,12), U.dp(this@BoardActivity,10))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = U.dp(this@BoardActivity,8) }
        }
        // Weight 1 gives the left text whatever width the right text does not use, which pushes
        // the right text to the end of the row.
        row.addView(TextView(this).apply { text = left; textSize = 13f; setTextColor(0xFF111827.toInt()); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        row.addView(TextView(this).apply { text = right; textSize = 12f; setTextColor(0xFF6B7280.toInt()); gravity = Gravity.END })
        return row
    }

    private fun barRow(name: String, count: Int, max: Int, abn: Int): LinearLayout {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(U.dp(this@BoardActivity,12), U.dp(this@BoardActivity,10), U.dp(this@BoardActivity,12), U.dp(this@BoardActivity,10))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = U.dp(this@BoardActivity,8) }
        }
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        head.addView(TextView(this).apply { text = name; textSize = 13f; setTextColor(0xFF111827.toInt()); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        // The count turns red and gains the abnormal figure only when abn is above zero.
        head.addView(TextView(this).apply { text = if (abn>0) "$count 次 · 异常 $abn" else "$count 次"; textSize = 12f; setTextColor(if (abn>0) 0xFFE02424.toInt() else 0xFF6B7280.toInt()) })
        wrap.addView(head)
        // 进度条：count/max
        val bar = View(this).apply {
            setBackgroundColor(0xFF1F5FD0.toInt())
            layoutParams = LinearLayout.LayoutParams(0, U.dp(this@BoardActivity,6)).apply { topMargin = U.dp(this@BoardActivity,8) }
        }
        val track = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFFE8EDF5.toInt())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this@BoardActivity,6)).apply { topMargin = U.dp(this@BoardActivity,8) }
        }
        // Example: count 3 with max 12 gives 0.25, while a count of 0 or below is raised to 0.05
        // so that a sliver of bar still shows.
        val ratio = (count.toFloat() / max).coerceIn(0.05f, 1f)
        track.addView(bar, LinearLayout.LayoutParams(0, U.dp(this@BoardActivity,6), ratio))
        // The bar and an empty spacer split the track by the weights ratio and 1 - ratio, so at
        // 0.25 the bar fills a quarter of the track.
        track.addView(View(this), LinearLayout.LayoutParams(0, U.dp(this@BoardActivity,6), 1f - ratio))
        wrap.addView(track)
        return wrap
    }
}
