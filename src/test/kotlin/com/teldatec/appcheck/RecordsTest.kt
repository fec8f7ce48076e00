/*
 * The record screens, opened from MainActivity against the stub server, on inspections put into
 * the stub through its HTTP API: history, detail with photos, the board, and the failure text they
 * share.
 */
package com.teldatec.appcheck

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecordsTest : AppTestBase() {
    /**
     * Depth-first with the parent before its children, so texts come back in tree order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.findViewById(R.id.container)).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Waits until no text in the container starts with the prefix checked here; a failure text
     * also ends the wait.
     */
    private fun loaded(a: Activity) = waitFor("records") { texts(a).none { it.startsWith("正在加载") } }

    /** Posts an inspection whose items have the given results, the first with an uploaded photo. */
    private fun inspection(main: Activity, position: String, inspector: String, vararg results: String, unit: String = "华东维保一队") {
        val token = Session.token(main)
        // A 20×20 PNG in cacheDir, rewritten on each call.
        val png = File(main.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val photo = Api.uploadPhoto(png, token)
        val items = JSONArray()
        results.forEachIndexed { i, r ->
            items.put(JSONObject().put("seq", i + 1).put("group_name", "外观与标识").put("title", "检查项${i + 1}").put("result", r)
                .put("problem", if (r == "normal") "" else "端子松动").put("solution", "").put("handle_result", "")
                .put("photo", if (i == 0) photo else "").put("photos", JSONArray(if (i == 0) listOf(photo) else emptyList())))
        }
        // The date is the current time, so every posted inspection counts toward the board's
        // monthly figure.
        Api.call("POST", "/api/inspections", JSONObject().put("inspect_date", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
            .put("maintain_unit", unit).put("customer_unit", "").put("position", position).put("inspector", inspector)
            .put("signature", Api.uploadPhoto(png, token)).put("draft_client_id", "").put("items", items), token)
    }

    @Test
    fun historyListsNewestFirstAndOpensTheDetail() {
        val main = signedIn()
        click(main, R.id.btnHistory)
        val empty = next(main, HistoryActivity::class.java).also { loaded(it) }
        // With no records, the last text is the empty-list message.
        assertEquals("还没有检查记录，去新建一张检查单吧。", texts(empty).last())

        inspection(main, "A12", "王五", "normal", "abnormal")
        inspection(main, "B7", "王五", "normal", unit = "")
        click(main, R.id.btnHistory)
        val h = next(main, HistoryActivity::class.java).also { loaded(it) }
        val t = texts(h)
        // Newest first, so B7, posted second, leads; each row has three texts, and an empty unit
        // is dropped from the second line.
        assertTrue(t[0].startsWith("机位 B7 · ")); assertEquals("维保人 王五", t[1]); assertEquals("全部正常 · 1 项", t[2])
        assertTrue(t[3].startsWith("机位 A12 · ")); assertEquals("维保人 王五 · 维保单位 华东维保一队", t[4]); assertEquals("异常 1 项 / 共 2 项", t[5])
        // Child 1 is the A12 row; as the first inspection posted it has id 1, which the detail
        // intent must carry.
        h.findViewById<LinearLayout>(R.id.container).getChildAt(1).performClick()
        val d = next(h, DetailActivity::class.java)
        assertEquals(1, d.intent.getIntExtra("id", 0))
    }

    @Test
    fun detailShowsSummarySignatureItemsAndEnlargesPhotos() {
        val main = signedIn()
        inspection(main, "A12", "王五、李四", "normal", "abnormal")
        val d = start(DetailActivity::class.java, android.content.Intent().putExtra("id", 1))
        loaded(d)
        val t = texts(d)
        assertTrue(t.containsAll(listOf("维保机位", "A12", "维保人", "王五、李四", "维保单位", "华东维保一队", "异常 1 项 / 共 2 项", "恒远确认签名",
            "1. 检查项1", "正常", "2. 检查项2", "异常", "问题记录：端子松动")))
        assertTrue("被维保单位" !in t)
        val images = views(d.findViewById(R.id.container)).filterIsInstance<ImageView>()
        // Exactly two images: the signature and item 1's photo, since item 2 has no photo.
        assertEquals(2, images.size)   // the signature and item 1's photo
        // ImageLoader decodes on a background thread and sets the bitmap through the main looper,
        // so the drawables arrive later.
        waitFor("images") { images.all { it.drawable != null } }
        // images[1] is item 1's photo; the tap opens a dialog that loads its own enlarged copy.
        images[1].performClick()
        val big = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(big.isShowing)
        waitFor("enlarged") { views(big.window!!.decorView).filterIsInstance<ImageView>().any { it.drawable != null } }
    }

    @Test
    fun boardCountsPositionsWorkersAndRecentRecords() {
        val main = signedIn()
        click(main, R.id.btnBoard)
        val empty = next(main, BoardActivity::class.java).also { loaded(it) }
        assertEquals(listOf("0", "累计检查单", "0", "本月检查", "0", "异常项数量", "0.0%", "异常率", "按机位统计", "暂无数据",
            "按维保人统计", "暂无数据", "最近检查记录", "暂无记录"), texts(empty))

        inspection(main, "A12", "王五、李四", "normal", "abnormal", "abnormal")
        inspection(main, "B7", "王五", "normal")
        click(main, R.id.btnBoard)
        val t = texts(next(main, BoardActivity::class.java).also { loaded(it) })
        // Four items, two abnormal: 2 / 4 gives the 50.0% rate.
        assertEquals(listOf("2", "累计检查单", "2", "本月检查", "2", "异常项数量", "50.0%", "异常率"), t.take(8))
        // Each name in a joined inspector field counts on its own: the second name gets one
        // inspection with its two abnormal items, while the first name gets both inspections.
        assertTrue(t.containsAll(listOf("A12", "1 次 · 异常 2", "B7", "1 次",
            "王五", "检查 2 次 · 异常 2 项", "李四", "检查 1 次 · 异常 2 项", "王五 · 异常 0 项", "王五、李四 · 异常 2 项")))
    }

    @Test
    fun aFailedRequestShowsTheServersMessage() {
        val main = signedIn()
        val d = start(DetailActivity::class.java, android.content.Intent().putExtra("id", 99))
        // An unknown id leaves only the failure text carrying the stub's message.
        waitFor("detail failure") { texts(d) == listOf("加载失败：检查单不存在") }
        // Saving a token the stub does not accept makes the next screens send it.
        Session.save(main, "expired", "wangwu", "王五", "worker")
        for ((id, cls) in listOf(R.id.btnHistory to HistoryActivity::class.java, R.id.btnBoard to BoardActivity::class.java)) {
            click(main, id)
            val a = next(main, cls)
            // Both screens show the same failure prefix followed by the exception message from
            // Api.answer.
            waitFor("failure") { texts(a) == listOf("加载失败：请先登录") }
        }
    }
}
