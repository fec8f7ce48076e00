/*
 * Shows one inspection record by its id: onCreate reads the id from the intent and calls load,
 * which fetches the record with the session token and hands the JSON to render on the UI side.
 * render throws away the loading tip and builds a summary card, then one card per checked item.
 * Item cards can hold a horizontal strip of evidence photos, and tapping a photo opens it large
 * through showBig. All views are added to the shared container field, so load must not run before
 * onCreate has assigned it.
 */
package com.teldatec.appcheck

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/** 单张检查单详情（点击检查记录进入） */
class DetailActivity : AppCompatActivity() {
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scroll)
        container = findViewById(R.id.container)
        // With no "id" extra this falls back to 0, and that value is still requested.
        val id = intent.getIntExtra("id", 0)
        findViewById<TextView>(R.id.tvTitle).text = "检查单详情"
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        load(id)
    }

    private fun load(id: Int) {
        // The tip stays in the container while the request runs; render later clears it, and on
        // failure it is reused to show the error.
        val tip = TextView(this).apply { text = "正在加载…"; setPadding(0, U.dp(this@DetailActivity, 20), 0, 0); setTextColor(0xFF6B7280.toInt()) }
        container.addView(tip)
        Api.bg {
            try {
                // The response is expected to hold an "inspection" object for the header and an
                // "items" array for the checked items.
                val d = Api.call("GET", "/api/inspections/$id", null, Session.token(this@DetailActivity))
                Api.ui {
                    val head = d.getJSONObject("inspection")
                    val items = d.getJSONArray("items")
                    render(head, items)
                }
            } catch (e: Exception) {
                // A null exception message gives just the "加载失败：" prefix with nothing after it.
                Api.ui { tip.text = "加载失败：" + (e.message ?: "") }
            }
        }
    }

    /**
     * Builds a label/value row. The label has a fixed 76dp width, so the values in all rows start
     * at the same column.
     */
    private fun kv(k: String, v: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, U.dp(this@DetailActivity, 3), 0, U.dp(this@DetailActivity, 3))
        addView(TextView(this@DetailActivity).apply {
            text = k; textSize = 13f; setTextColor(0xFF6B7280.toInt()); layoutParams = LinearLayout.LayoutParams(U.dp(this@DetailActivity, 76), ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        addView(TextView(this@DetailActivity).apply { text = v; textSize = 13f; setTextColor(0xFF111827.toInt()) })
    }

    private fun small(t: String) = TextView(this).apply { text = t; textSize = 12f; setTextColor(0xFF374151.toInt()); setPadding(0, U.dp(this@DetailActivity, 6), 0, 0) }

    /**
     * The url is the relative path from the JSON, and the host prefix is added here. The image and
     * the close button both dismiss the dialog.
     */
    private fun showBig(url: String) {
        val iv = ImageView(this).apply {
            adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
            ImageLoader.load("https://appcheck.example" + url, this)
        }
        val dlg = AlertDialog.Builder(this).setView(iv).setPositiveButton("关闭", null).create()
        // The dialog has to exist before this listener is set, because the listener captures it.
        iv.setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    private fun render(head: JSONObject, items: JSONArray) {
        // Clears the loading tip and anything rendered before, so a second render does not stack
        // cards.
        container.removeAllViews()
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(U.dp(this@DetailActivity, 14), U.dp(this@DetailActivity, 14), U.dp(this@DetailActivity, 14), U.dp(this@DetailActivity, 14))
        }
        card.addView(kv("日期", head.optString("inspect_date")))
        card.addView(kv("维保机位", head.optString("position")))
        card.addView(kv("维保人", head.optString("inspector")))
        // optString gives "" for a missing key, so the maintenance and customer unit rows only
        // appear when the server sends a non-empty value.
        val mu = head.optString("maintain_unit"); if (mu.isNotEmpty()) card.addView(kv("维保单位", mu))
        val cu = head.optString("customer_unit"); if (cu.isNotEmpty()) card.addView(kv("被维保单位", cu))
        val abn = head.optInt("abnormal_count")
        // For example, abnormal_count 2 and total_items 10 give "异常 2 项 / 共 10 项". A count of 0,
        // or a missing count, shows "全部正常" with no total.
        card.addView(kv("检查结果", if (abn > 0) "异常 $abn 项 / 共 ${head.optInt("total_items")} 项" else "全部正常"))
        val sig = head.optString("signature")
        if (sig.isNotEmpty()) {
            card.addView(TextView(this).apply { text = "恒远确认签名"; textSize = 12f; setTextColor(0xFF6B7280.toInt()); setPadding(0, U.dp(this@DetailActivity, 10), 0, U.dp(this@DetailActivity, 6)) })
            card.addView(ImageView(this).apply {
                // The signature spans the card width at a fixed 140dp height.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this@DetailActivity, 140))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(0xFFF7F9FC.toInt())
                ImageLoader.load("https://appcheck.example" + sig, this)
            })
        }
        container.addView(card)

        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val itemBox = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(U.dp(this@DetailActivity, 14), U.dp(this@DetailActivity, 12), U.dp(this@DetailActivity, 14), U.dp(this@DetailActivity, 12))
                // The top margin puts space between stacked item cards.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = U.dp(this@DetailActivity, 10) }
            }
            // Any result other than exactly "normal", including a missing one, is treated as
            // abnormal.
            val ok = it.optString("result") == "normal"
            itemBox.addView(TextView(this).apply {
                text = "${it.optInt("seq")}. ${it.optString("title")}"
                textSize = 13f; setTextColor(0xFF111827.toInt())
            })
            itemBox.addView(TextView(this).apply {
                text = if (ok) "正常" else "异常"
                textSize = 12f
                setTextColor(if (ok) 0xFF0E9F6E.toInt() else 0xFFE02424.toInt())
                setPadding(0, U.dp(this@DetailActivity, 4), 0, 0)
            })
            // 证据照片（多张可滚动；点击放大）
            val photoArr = it.optJSONArray("photos")
            // The "photos" array is used first and empty entries are skipped. For example, ["",
            // "/a.jpg"] yields one photo.
            val photos = mutableListOf<String>()
            if (photoArr != null) {
                for (p in 0 until photoArr.length()) {
                    val u = photoArr.optString(p); if (u.isNotEmpty()) photos.add(u)
                }
            }
            // The single "photo" field is only a fallback, used when the array is missing or gives
            // no usable paths.
            if (photos.isEmpty()) {
                val one = it.optString("photo"); if (one.isNotEmpty()) photos.add(one)
            }
            if (photos.isNotEmpty()) {
                val hs = HorizontalScrollView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = U.dp(this@DetailActivity, 8) }
                    isHorizontalScrollBarEnabled = false
                }
                val strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                photos.forEach { p ->
                    strip.addView(ImageView(this).apply {
                        // Every thumbnail is a fixed 150×130dp with a right margin, and
                        // CENTER_CROP fills the box.
                        layoutParams = LinearLayout.LayoutParams(U.dp(this@DetailActivity, 150), U.dp(this@DetailActivity, 130)).apply { rightMargin = U.dp(this@DetailActivity, 6) }
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(0xFFF7F9FC.toInt())
                        ImageLoader.load("https://appcheck.example" + p, this)
                        // Passes the relative path, because showBig adds the host prefix itself.
                        setOnClickListener { showBig(p) }
                    })
                }
                hs.addView(strip); itemBox.addView(hs)
            }
            // The problem, solution and handling fields are shown only for abnormal items, and
            // only the ones that are non-empty.
            if (!ok) {
                val p = it.optString("problem"); val s = it.optString("solution"); val h = it.optString("handle_result")
                if (p.isNotEmpty()) itemBox.addView(small("问题记录：$p"))
                if (s.isNotEmpty()) itemBox.addView(small("处理方案：$s"))
                if (h.isNotEmpty()) itemBox.addView(small("处理结果：$h"))
            }
            container.addView(itemBox)
        }
    }
}
