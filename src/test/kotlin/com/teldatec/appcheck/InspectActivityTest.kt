/*
 * The inspection form in InspectActivity, opened from MainActivity after a login, against the stub
 * server. The camera is a device: the tests stand in for it, writing a small JPEG to the file
 * behind the FileProvider uri and answering RESULT_OK.
 */
package com.teldatec.appcheck

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InspectActivityTest : AppTestBase() {
    /**
     * Kept across openForm calls within one test, so a second form opens from the same login
     * rather than calling signedIn again.
     */
    private lateinit var main: MainActivity

    /**
     * Signs in on the first call only, then opens the form from MainActivity and waits, because
     * the checklist cards appear only after a background load.
     */
    private fun openForm(): InspectActivity {
        if (!::main.isInitialized) main = signedIn()
        click(main, R.id.btnNewInspection)
        val a = next(main, InspectActivity::class.java)
        waitFor("checklist") { cards(a).isNotEmpty() }
        return a
    }

    /**
     * Keeps only the children of llItems that hold a btnCapture, so any other rows in that layout
     * are not counted as checklist items.
     */
    private fun cards(a: Activity): List<View> {
        val ll = a.findViewById<LinearLayout>(R.id.llItems)
        return (0 until ll.childCount).map { ll.getChildAt(it) }.filter { it.findViewById<View>(R.id.btnCapture) != null }
    }
    private fun photos(card: View) = card.findViewById<LinearLayout>(R.id.llPhotos)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * ShadowDialog holds the most recently shown dialog; the cast expects the framework
     * AlertDialog, not the appcompat one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /** Presses a dialog button; its listener runs on the main looper. */
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }

    /** FileProvider caches its roots across tests, but each test has its own files folder. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Taps the given view and lets the camera write a photo; returns the camera request. */
    private fun snap(a: Activity, trigger: View): ShadowActivity.IntentForResult {
        trigger.performClick()
        // The camera launch is read back from the shadow instead of running; the assertion catches
        // a click that started something else.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        // Only the uri's last segment is reused: the photo is written straight into
        // filesDir/draft/photos under that name, where the form looks for the camera's file.
        val uri = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A 40×30 JPEG keeps the write small while still decoding as a real image.
        File(a.filesDir, "draft/photos/" + uri.lastPathSegment).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The request goes back unanswered, so a caller can deliver the result at a later point,
        // as the recreation test does.
        return req
    }
    /** Taps the given view, then answers the camera with a photo. */
    private fun shoot(a: Activity, trigger: View) = shadowOf(a).receiveResult(snap(a, trigger).intent, Activity.RESULT_OK, null)
    /**
     * One photo per card, enough for the photo rule that submit checks.
     */
    private fun shootAll(a: Activity) = cards(a).forEach { shoot(a, it.findViewById(R.id.btnCapture)) }

    /**
     * Draws one stroke through (10,5), (60,30) and (90,45), since y is x / 2, so the pad is no
     * longer empty when OK is pressed.
     */
    private fun sign(a: Activity) {
        click(a, R.id.btnSign)
        val d = dialog()
        val sv = d.findViewById<SignatureView>(R.id.signView)
        // All three events share one timestamp; SignatureView reads only the action and the
        // coordinates.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f)
            .forEach { (act, x) -> sv.dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, x / 2, 0)) }
        d.findViewById<Button>(R.id.btnOk).performClick()
    }

    /** Opens the worker picker, toggles the given candidates and presses OK; returns the candidates. */
    private fun pickWorkers(a: Activity, vararg toggle: Int): List<String> {
        a.findViewById<View>(R.id.tvWorker).performClick()
        val d = dialog()
        val lv = d.listView
        // performItemClick needs a row view, so one is built from the adapter for each position;
        // each index toggles that candidate's check.
        toggle.forEach { lv.performItemClick(lv.adapter.getView(it, null, lv), it, it.toLong()) }
        press(AlertDialog.BUTTON_POSITIVE)
        // The labels are read after OK from the same list, in adapter order.
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
    }

    @Test
    fun loadsChecklistUnitsWorkersAndDate() {
        val a = openForm()
        assertEquals(listOf("1. 设备外观完好，无破损变形", "2. 标识标牌齐全清晰", "3. 接线端子无松动、无过热痕迹"),
            cards(a).map { (it.findViewById<TextView>(R.id.tvTitle)).text.toString() })
        val sp = a.findViewById<Spinner>(R.id.spCustomerUnit)
        assertEquals(listOf("一号航站楼", "二号航站楼"), (0 until sp.adapter.count).map { sp.adapter.getItem(it) })
        assertEquals(2, a.findViewById<Spinner>(R.id.spMaintainUnit).adapter.count)
        assertEquals("王五", text(a, R.id.tvWorker))
        // A fresh form shows every counter at zero against the three checklist items.
        assertEquals("照片 0/3 项（0 张）· 完成 0/3", text(a, R.id.tvProgress))
        // Only the shape of the date is checked, since its value comes from the clock.
        assertTrue(text(a, R.id.tvDate).matches(Regex("日期：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
    }

    @Test
    fun photosAreBadgedPreviewedDeletedAndCappedAtFive() {
        val a = openForm()
        val card = cards(a)[0]
        // photoBox is a second camera trigger besides btnCapture.
        shoot(a, card.findViewById(R.id.photoBox))
        assertEquals(View.GONE, card.findViewById<View>(R.id.tvPhotoHint).visibility)
        // Each photo cell is a group: the thumbnail first, then a badge giving the photo's
        // position against the cap of 5.
        val cell = photos(card).getChildAt(0) as ViewGroup
        assertEquals("1/5", (cell.getChildAt(1) as TextView).text.toString())
        cell.getChildAt(0).performClick()
        assertTrue(dialog().isShowing)
        // A long press asks to delete; the positive button confirms it.
        cell.getChildAt(0).performLongClick()
        assertEquals("删除这张照片？", shadowOf(dialog()).message.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, photos(card).childCount)   // only the add cell
        // Files named with the cap_ prefix are left out of the count; every other file in
        // draft/photos must be gone after the delete.
        assertEquals(0, File(a.filesDir, "draft/photos").listFiles()!!.count { !it.name.startsWith("cap_") })

        repeat(4) { shoot(a, card.findViewById(R.id.btnCapture)) }
        // After four more shots the add cell sits at index 4, behind the four thumbnails; tapping
        // it takes the fifth, and at five photos the add cell is gone, so childCount is 5.
        shoot(a, photos(card).getChildAt(4))   // the add cell
        assertEquals(5, photos(card).childCount)
        assertEquals("照片 1/3 项（5 张）· 完成 1/3", text(a, R.id.tvProgress))
        card.findViewById<View>(R.id.btnCapture).performClick()
        assertEquals("每项最多 5 张，长按照片可删除后再拍", toast())
        // Drains every pending for-result launch; none may be a camera intent, so the sixth tap
        // opened nothing.
        assertTrue(generateSequence { shadowOf(a).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }

    @Test
    fun aShotAndTheFormSurviveTheSystemRecreatingTheScreenWhileTheCameraIsOpen() {
        main = signedIn()
        click(main, R.id.btnNewInspection)
        val intent = shadowOf(main).nextStartedActivity
        val c = Robolectric.buildActivity(InspectActivity::class.java, intent).setup()
        waitFor("checklist") { cards(c.get()).isNotEmpty() }
        shoot(c.get(), cards(c.get())[0].findViewById(R.id.btnCapture))
        // A second shot is left unanswered while the screen is torn down, like a camera still
        // open.
        val req = snap(c.get(), cards(c.get())[0].findViewById(R.id.btnCapture))
        val state = Bundle()
        // State is saved before destroy, so the new instance gets the same Bundle as after a
        // system kill.
        c.pause().stop().saveInstanceState(state).destroy()
        // As on a device, the camera answers the new screen before its checklist has loaded.
        val d = Robolectric.buildActivity(InspectActivity::class.java, intent).create(state)
        // The result reaches the new instance right after create, before start and before its
        // checklist arrives; the later count proves the form keeps it until the cards exist.
        shadowOf(d.get()).callOnActivityResult(req.requestCode, Activity.RESULT_OK, null)
        val b = d.start().restoreInstanceState(state).postCreate(state).resume().visible().get()
        waitFor("checklist") { cards(b).isNotEmpty() }
        // Three children: the shot from before recreation, the one answered afterwards, and the
        // add cell.
        assertEquals(3, photos(cards(b)[0]).childCount)   // both shots and the add cell
        click(b, R.id.btnBack)
        // btnBack writes draft.json; the first item's file names sit under the key "1".
        val names = JSONObject(File(b.filesDir, "draft/draft.json").readText()).getJSONObject("photos").getJSONArray("1")
        val shots = (0 until names.length()).map { names.getString(it) }
        // Names take the form prefix_number.jpg; sorting by that number must leave the list
        // unchanged, so the late answer is stored after the earlier shot.
        assertEquals(shots.sortedBy { it.substringAfter('_').removeSuffix(".jpg").toLong() }, shots)   // in capture order
    }

    @Test
    fun workersPickedBecomeTheJoinedText() {
        register("lisi", "李四")
        val a = openForm()
        // The signed-in worker comes preselected at index 0; toggling index 1 adds the second
        // registered user, and the names are joined in list order.
        assertEquals(listOf("王五", "李四"), pickWorkers(a, 1))
        assertEquals("王五、李四", text(a, R.id.tvWorker))
        // Toggling index 0 again unchecks the signed-in worker, leaving only the other.
        pickWorkers(a, 0)
        assertEquals("李四", text(a, R.id.tvWorker))
    }

    @Test
    fun signatureRefusesAnEmptyPadAndShowsTheSavedPng() {
        val a = openForm()
        click(a, R.id.btnSign)
        // OK on an untouched pad is refused; the later count of exactly one PNG shows this attempt
        // saved nothing.
        dialog().findViewById<Button>(R.id.btnOk).performClick()
        assertEquals("请先手写签名", toast())
        sign(a)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvSigHint).visibility)
        assertEquals(1, File(a.filesDir, "draft/sign").listFiles()!!.count { it.name.endsWith(".png") && it.length() > 0 })
    }

    @Test
    fun dateRefreshesOnceAndIsSavedInTheDraft() {
        val a = openForm()
        click(a, R.id.btnDateRefresh)
        // The refresh finishes in the background and reports with a toast, so the test waits for
        // it.
        waitFor("refresh") { toast()?.startsWith("日期已刷新为") == true }
        assertEquals("已刷新", text(a, R.id.btnDateRefresh))
        assertFalse(a.findViewById<View>(R.id.btnDateRefresh).isEnabled)
        // The used refresh is written to the draft as date_refreshed.
        assertTrue(JSONObject(File(a.filesDir, "draft/draft.json").readText()).getBoolean("date_refreshed"))
        // performClick calls the listener even on a disabled view, so this reaches the listener's
        // own one-refresh limit.
        click(a, R.id.btnDateRefresh)
        assertEquals("本单日期只能刷新 1 次", toast())
    }

    @Test
    fun draftIsSavedOnBackAndRestored() {
        val a = openForm()
        type(a, R.id.etPosition, "A12")
        a.findViewById<Spinner>(R.id.spMaintainUnit).setSelection(1)
        shoot(a, cards(a)[1].findViewById(R.id.btnCapture))
        sign(a)
        cards(a)[2].findViewById<RadioButton>(R.id.rbAbnormal).isChecked = true
        cards(a)[2].findViewById<EditText>(R.id.etProblem).setText("端子松动")
        // Back finishes the screen, writes the local draft and sends a summary that the stub keeps
        // in drafts.
        click(a, R.id.btnBack)
        assertTrue(a.isFinishing)
        waitFor("draft summary") { stub.drafts.size == 1 }
        // The summary counts the one photo taken on item 2.
        assertEquals(1, stub.drafts.values.single().getInt("photo_count"))

        // openForm reuses main, so this is a second form on the same account, which restores the
        // saved draft.
        val b = openForm()
        assertEquals("已恢复上次未提交的检查单", toast())
        assertEquals("A12", text(b, R.id.etPosition))
        assertEquals(1, b.findViewById<Spinner>(R.id.spMaintainUnit).selectedItemPosition)
        assertEquals("王五", text(b, R.id.tvWorker))
        assertEquals(2, photos(cards(b)[1]).childCount)
        assertEquals(View.GONE, b.findViewById<View>(R.id.tvSigHint).visibility)
        assertTrue(cards(b)[2].findViewById<RadioButton>(R.id.rbAbnormal).isChecked)
        assertEquals("端子松动", cards(b)[2].findViewById<EditText>(R.id.etProblem).text.toString())

        // The system back saves too, under the same client id.
        type(b, R.id.etPosition, "B7")
        // The dispatcher's back must take the same save path; single() fails if a second entry
        // appears, so the update lands on the same client id.
        b.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.isFinishing)
        waitFor("second summary") { stub.drafts.values.single().getString("position") == "B7" }
    }

    @Test
    fun submitRefusesInOrderThenUploadsAndClearsTheDraft() {
        val a = openForm()
        // Each step clears the previous refusal and exposes the next, so the messages must come in
        // exactly this order. Step two unticks the preselected worker to trigger the worker
        // refusal, and step three ticks it back.
        val refusals = listOf(
            { } to "请填写维保机位",
            { type(a, R.id.etPosition, "A12"); pickWorkers(a, 0); Unit } to "请选择维保人",
            { pickWorkers(a, 0); Unit } to "请完成博维确认手写签名",
            { sign(a) } to "以下检查项还没有照片：1,2,3",
            { shootAll(a); cards(a)[2].findViewById<RadioButton>(R.id.rbAbnormal).isChecked = true } to "异常项必须填写问题记录：3",
        )
        for ((fix, msg) in refusals) {
            fix()
            click(a, R.id.btnSubmit)
            assertEquals(msg, toast())
        }
        // A second photo on item 1 is what makes the stored counts 2, 1, 1.
        shoot(a, cards(a)[0].findViewById(R.id.btnCapture))
        cards(a)[2].findViewById<EditText>(R.id.etProblem).setText("端子松动")
        // Reopening after back submits a restored draft that has a server summary, which a
        // successful submit must remove.
        click(a, R.id.btnBack)   // leaves a draft summary on the server
        val b = openForm()
        click(b, R.id.btnSubmit)
        // Submit uploads and posts in the background, so the test waits until the result dialog
        // has a message.
        waitFor("submitted") { shadowOf(dialog()).message?.isNotEmpty() == true }
        assertEquals("提交成功，其中 1 项异常", shadowOf(dialog()).message.toString())
        val saved = stub.inspections.single()
        val items = saved.getJSONArray("items")
        // Counts are checked in item order, against the shots taken above.
        assertEquals(listOf(2, 1, 1), (0 until 3).map { items.getJSONObject(it).getJSONArray("photos").length() })
        val paths = (0 until 3).flatMap { i -> items.getJSONObject(i).getJSONArray("photos").let { p -> (0 until p.length()).map { p.getString(it) } } }
        // Each stored path must be fetchable from the stub through Api.url; the url doubles as the
        // failure message.
        paths.forEach { assertTrue(Api.url(it), java.net.URL(Api.url(it)).readBytes().isNotEmpty()) }
        assertTrue(saved.getString("signature").startsWith("/uploads/"))
        assertEquals("端子松动", items.getJSONObject(2).getString("problem"))
        // Success deletes both the server's draft summary and the local draft folder.
        assertTrue(stub.drafts.isEmpty())
        assertFalse(File(b.filesDir, "draft").exists())
        // Confirming the result dialog closes the form.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(b.isFinishing)
    }
}
