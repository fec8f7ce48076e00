/*
 * Runs one inspection checklist screen: it fetches the checklist, the unit and worker options and
 * the server time, builds one Row per checklist item, and lets the user attach up to maxPerItem
 * camera photos per item, pick workers and draw a signature. All form state lives in rows,
 * photoFiles, selectedWorkers, signatureFile and the date fields. saveDraft writes that state to
 * filesDir/draft/draft.json on every exit, after a date refresh and when the system saves this
 * screen's state, and applyDraftIfAny restores it only after rows and option lists exist. submit
 * validates the form, uploads every photo and the signature, and posts the inspection; clearDraft
 * then sets completed so later exits write nothing. The submitting flag blocks capture, signing,
 * date refresh and repeat submits while an upload runs.
 */
package com.teldatec.appcheck

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every lateinit view field below is assigned in onCreate right after setContentView, so none of
 * them may be touched before that.
 */
class InspectActivity : AppCompatActivity() {

    private lateinit var llItems: LinearLayout
    private lateinit var tvProgress: TextView
    private lateinit var spMaintain: Spinner
    private lateinit var tvWorker: TextView
    private lateinit var spCustomer: Spinner
    private lateinit var etPosition: EditText
    private lateinit var ivSignature: ImageView
    private lateinit var tvSigHint: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnDateRefresh: TextView

    /**
     * Views and fixed data of one checklist item, built in buildItems. seq is the key into
     * photoFiles, into the draft's photos and items objects, and into the submitted item, so two
     * items with the same seq would share one photo list.
     */
    private class Row(
        val seq: Int,
        val group: String,
        val title: String,
        val root: View,
        val llPhotos: LinearLayout,
        val tvHint: TextView,           // 无照片时的占位提示
        val rg: RadioGroup,
        val rbNormal: RadioButton,
        val rbAbnormal: RadioButton,
        val llAbnormal: LinearLayout,
        val etProblem: EditText,
        val etSolution: EditText,
        val etHandle: EditText
    )

    /**
     * Rows in display order. Progress, draft and submit all loop over this list, so photo entries
     * whose seq matches no row are never counted or sent.
     */
    private val rows = ArrayList<Row>()
    // 每个检查项的照片列表（可多张，最多 maxPerItem）
    private val photoFiles = HashMap<Int, ArrayList<File>>()
    /**
     * Once a list reaches this cap, refreshPhotos drops the add cell and capture refuses.
     */
    private val maxPerItem = 5

    // 日期：整单只能刷新 1 次
    private var inspectDate: String = ""
    /**
     * Becomes true only after a successful refresh or a restored draft. Once true, applyDateState
     * keeps the refresh button disabled for the rest of this form.
     */
    private var dateRefreshed = false
    // 待选维保人（含本人）
    private val workerCandidates = ArrayList<String>()
    /**
     * Picking through the dialog orders these like workerCandidates, but a restored draft may put
     * names here that are not candidates.
     */
    private val selectedWorkers = ArrayList<String>()
    // 维保单位/被维保单位选项列表（与下拉同序，取当前选中值用）
    private var maintainList: List<String> = emptyList()
    /**
     * These lists line up with the spinner adapters only when they are non-empty. With an empty
     * list the spinner shows a placeholder at position 0, getOrNull(0) yields "", and submit
     * rejects that.
     */
    private var customerList: List<String> = emptyList()
    /**
     * Generated on the first saveDraft and reused for every later save and for the submit body, so
     * the local draft, the server summaries and the final inspection all carry one id.
     */
    private var draftClientId: String = ""   // 本草稿的标识（同步到服务器时使用）
    private var completed = false            // 已提交/清草稿后不再保存草稿

    // 手写签名本地文件
    private var signatureFile: File? = null

    // 相机回调要用的临时状态
    private var pendingRow: Row? = null
    /**
     * capture sets pendingRow and pendingFile before launching the camera, and the takePicture
     * callback reads them. Only one capture can be pending, because a new launch overwrites them.
     */
    private var pendingUri: Uri? = null
    private var pendingFile: File? = null
    /**
     * The pending item's seq, restored with pendingFile when the system recreated this screen
     * while the camera was open, which leaves pendingRow null.
     */
    private var pendingSeq: Int? = null

    /**
     * Progress overlay and its text view, created by showProgress and cleared by dismissProgress.
     */
    private var dialog: AlertDialog? = null
    private var dialogText: TextView? = null

    /**
     * Holds draft.json plus the photos and sign folders, and clearDraft deletes the whole tree.
     * photoDir and signDir create their folders on first access.
     */
    private val draftRoot by lazy { File(filesDir, "draft") }
    private val photoDir by lazy { File(draftRoot, "photos").apply { mkdirs() } }
    private val signDir by lazy { File(draftRoot, "sign").apply { mkdirs() } }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. The camera writes into pendingFile through the FileProvider
     * uri passed in capture.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val seq = pendingRow?.seq ?: pendingSeq
            val shot = pendingFile
            // 成功且文件确实存在、非空，才认为拍好了
            if (ok && seq != null && shot != null && shot.exists() && shot.length() > 0) {
                // 复制为带时间戳的新文件名
                val fresh = File(photoDir, "${seq}_${System.currentTimeMillis()}.jpg")
                // The copy is named <seq>_<millis>.jpg, so stored filenames stay distinct when one
                // item is shot repeatedly, and the list keeps shots in capture order.
                shot.copyTo(fresh, overwrite = true)
                photosOf(seq).add(fresh)
                // Only this item's strip is redrawn, then the shared counters are recomputed. After
                // a recreation the rows may still be loading, and buildItems draws the photo then.
                for (r in rows) if (r.seq == seq) refreshPhotos(r)
                updateProgress()
            }
            // 清掉待处理引用
            pendingRow = null; pendingSeq = null; pendingUri = null; pendingFile = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspect)
        // A shot pending when the system destroyed this screen comes back to takePicture.
        savedInstanceState?.getString("pending_file")?.let { pendingFile = File(it); pendingSeq = savedInstanceState.getInt("pending_seq") }

        llItems = findViewById(R.id.llItems)
        tvProgress = findViewById(R.id.tvProgress)
        spMaintain = findViewById(R.id.spMaintainUnit)
        tvWorker = findViewById(R.id.tvWorker)
        spCustomer = findViewById(R.id.spCustomerUnit)
        etPosition = findViewById(R.id.etPosition)
        ivSignature = findViewById(R.id.ivSignature)
        tvSigHint = findViewById(R.id.tvSigHint)
        tvDate = findViewById(R.id.tvDate)
        btnDateRefresh = findViewById(R.id.btnDateRefresh)
        // The button is wired before anything loads; refreshDateOnce itself refuses while
        // submitting or after one refresh.
        btnDateRefresh.setOnClickListener { refreshDateOnce() }

        // 顶部直接显示检查日期 = 单据编辑日期，格式 年-月-日 时:分
        inspectDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Calendar.getInstance().time)
        // Device time is only the fallback date. loadRemote replaces it with server time when that
        // call returns a long enough string, and a draft may replace it again.
        tvDate.text = "日期：$inspectDate"

        // Both the toolbar back button and system back save the draft before finishing, so every
        // exit goes through saveDraft.
        findViewById<View>(R.id.btnBack).setOnClickListener { leaveWithDraft() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { leaveWithDraft() }
        })

        U.whiteBtn(findViewById<Button>(R.id.btnSign))
        findViewById<Button>(R.id.btnSign).setOnClickListener { openSignatureDialog() }
        tvWorker.setOnClickListener { pickWorkers() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }

        // Everything that depends on server data, draft restore included, waits for this call.
        loadRemote()
    }

    /** 把刷新按钮按状态刷一次：已刷新=灰「已刷新」，可刷新=品牌色「刷新」 */
    private fun applyDateState() {
        // Called after every refresh attempt and after draft restore, so the button always ends in
        // one of these two states and never stays in the transient refreshing one.
        if (dateRefreshed) {
            btnDateRefresh.text = "已刷新"
            btnDateRefresh.setTextColor(0xFF86909C.toInt())   // 灰
            btnDateRefresh.isEnabled = false
        } else {
            btnDateRefresh.text = "刷新"
            btnDateRefresh.setTextColor(getColor(R.color.brand))
            btnDateRefresh.isEnabled = true
        }
    }

    /** 刷新一次为服务器时间，整单仅 1 次 */
    private fun refreshDateOnce() {
        if (submitting) return
        if (dateRefreshed) {
            U.toast(this, "本单日期只能刷新 1 次")
            return
        }
        // 刷新中：禁用按钮并显示「刷新中…」，结束后由 applyDateState 恢复
        btnDateRefresh.isEnabled = false
        btnDateRefresh.text = "刷新中…"
        Api.bg {
            try {
                // Sent with an empty token and only the "time" field is read. A missing field
                // gives "", which lands in the failure branch.
                val t = Api.call("GET", "/api/health", null, "").optString("time", "")
                Api.ui {
                    // Keeps the first 16 characters, the length of the yyyy-MM-dd HH:mm pattern
                    // used in onCreate, so a longer timestamp is cut to minutes. A shorter string
                    // counts as failure and leaves the date unchanged.
                    if (t.length >= 16) {
                        inspectDate = t.substring(0, 16)
                        tvDate.text = "日期：$inspectDate"
                        dateRefreshed = true
                        applyDateState()              // 恢复为「已刷新」+正确颜色
                        // Saving at once makes both the new date and the used-up flag survive
                        // leaving the screen, so the refresh cannot be repeated after re-entry.
                        saveDraft()                    // 记住新日期（重进不回滚）
                        U.toast(this, "日期已刷新为 $inspectDate")
                    } else {
                        // dateRefreshed is still false here, so the button goes back to the
                        // enabled refresh state.
                        applyDateState()
                        U.toast(this, "刷新失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                Api.ui {
                    applyDateState()
                    U.toast(this, "刷新失败：${e.message ?: "网络异常"}")
                }
            }
        }
    }

    /** 多选维保人 */
    private fun pickWorkers() {
        // Candidates come only from fillOptions, so this list stays empty until options load.
        if (workerCandidates.isEmpty()) {
            U.toast(this, "暂无维保人：需先在 APP 注册账号，注册姓名即为维保人候选")
            return
        }
        val arr = workerCandidates.toTypedArray()
        // Candidates that are already selected start checked. Selected names that are not
        // candidates get no entry, so they are dropped when OK is pressed.
        val checked = BooleanArray(arr.size) { selectedWorkers.contains(workerCandidates[it]) }
        AlertDialog.Builder(this)
            .setTitle("选择维保人（可多选）")
            .setMultiChoiceItems(arr, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("确定") { _, _ ->
                selectedWorkers.clear()
                // The selection is rebuilt in candidate order, not click order. With candidates A,
                // B, C and clicks on C then A, the result is A、C. Cancel leaves the old selection
                // alone because only the checked array changed.
                for (i in checked.indices) if (checked[i]) selectedWorkers.add(workerCandidates[i])
                refreshWorkerText()
            }
            .setNegativeButton("取消", null).show()
    }

    private fun refreshWorkerText() {
        // The same joined string is what saveDraft and submit send as inspector.
        tvWorker.text = if (selectedWorkers.isEmpty()) "点击选择维保人" else selectedWorkers.joinToString("、")
    }

    
    // ---------------- 加载 ----------------

    private fun loadRemote() {
        // A dialog that cannot be cancelled covers the screen until the calls below finish.
        showProgress("正在加载检查单…")
        Api.bg {
            try {
                val token = Session.token(this)
                // The checklist and options calls must both succeed. A failure in either goes to
                // the catch and leaves rows empty, which makes saveDraft a no-op and makes submit
                // refuse.
                val checklist = Api.call("GET", "/api/checklist", null, token)
                val options = Api.call("GET", "/api/options", null, token).getJSONObject("options")
                // 服务器时间作为单据编辑日期
                var serverTime = ""
                // A failed health call is swallowed, so the form still loads with the device time.
                try { serverTime = Api.call("GET", "/api/health").optString("time", "") } catch (e: Exception) { }
                Api.ui {
                    dismissProgress()
                    if (serverTime.length >= 16) {
                        inspectDate = serverTime.substring(0, 16)
                        tvDate.text = "日期：$inspectDate"
                    }
                    // Order matters here. Rows must exist, and fillOptions must set the lists and
                    // the default worker, before applyDraftIfAny runs, because it looks rows up by
                    // seq, matches spinner text against the lists and overwrites the default
                    // worker.
                    buildItems(checklist.getJSONArray("groups"))
                    fillOptions(options)
                    applyDraftIfAny()   // 恢复上次未提交的草稿（含日期/刷新标记）
                    updateProgress()
                }
            } catch (e: Exception) {
                Api.ui { dismissProgress(); U.toastLong(this, e.message ?: "加载失败，请检查网络") }
            }
        }
    }

    private fun fillOptions(options: JSONObject) {
        // Missing arrays become empty lists through jsonList instead of throwing.
        val maintain = jsonList(options.optJSONArray("maintain_unit"))
        val customer = jsonList(options.optJSONArray("customer_unit"))
        val workers = jsonList(options.optJSONArray("worker"))

        // 维保人候选 = 本人 + 服务器返回的维保人（去重）。只认账号姓名，不在此录入。
        val me = Session.realName(this)
        workerCandidates.clear()
        // The signed-in user's name always comes first, then server names are appended once each
        // and blanks are skipped. Example: me = A and workers [A, B, "", B] give candidates [A,
        // B].
        if (me.isNotEmpty()) workerCandidates.add(me)
        for (w in workers) if (w.isNotEmpty() && !workerCandidates.contains(w)) workerCandidates.add(w)

        maintainList = maintain
        customerList = customer
        // 维保单位/被维保单位：列表为空时下拉只显示一行提示
        spMaintain.adapter = simpleAdapter(maintain.ifEmpty { listOf("请管理员在设置中添加") })
        // The placeholder keeps the spinner non-empty, but it is not in the matching list, so it
        // never counts as a selection.
        spCustomer.adapter = simpleAdapter(customer.ifEmpty { listOf("请管理员在设置中添加") })

        // 默认维保人 = 当前用户自己
        selectedWorkers.clear()
        // The default selection is only the current user, and a restored draft replaces it.
        if (me.isNotEmpty()) selectedWorkers.add(me)
        refreshWorkerText()
    }

    private fun jsonList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) out.add(arr.optString(i))
        return out
    }

    private fun simpleAdapter(items: List<String>): ArrayAdapter<String> {
        val a = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return a
    }

    private fun buildItems(groups: JSONArray) {
        // Old rows and views are cleared first so a rebuild does not duplicate items.
        llItems.removeAllViews()
        rows.clear()
        val inflater = LayoutInflater.from(this)

        for (g in 0 until groups.length()) {
            val gObj = groups.getJSONObject(g)
            // Each group gets a bold header view followed by one inflated card per item.
            val groupTitle = gObj.optString("group")

            val header = TextView(this).apply {
                text = groupTitle
                setTextColor(0xFF111827.toInt())
                textSize = 13f
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = U.dp(this@InspectActivity, 10); bottomMargin = U.dp(this@InspectActivity, 4) }
            }
            llItems.addView(header)

            val items = gObj.getJSONArray("items")
            for (i in 0 until items.length()) {
                val iObj = items.getJSONObject(i)
                val v = inflater.inflate(R.layout.item_check, llItems, false)
                // optInt gives 0 when seq is missing, so all such items share key 0 in photoFiles
                // and in the draft.
                val row = Row(
                    seq = iObj.optInt("seq"),
                    group = groupTitle,
                    title = iObj.optString("title"),
                    root = v,
                    llPhotos = v.findViewById(R.id.llPhotos),
                    tvHint = v.findViewById(R.id.tvPhotoHint),
                    rg = v.findViewById(R.id.rgResult),
                    rbNormal = v.findViewById(R.id.rbNormal),
                    rbAbnormal = v.findViewById(R.id.rbAbnormal),
                    llAbnormal = v.findViewById(R.id.llAbnormal),
                    etProblem = v.findViewById(R.id.etProblem),
                    etSolution = v.findViewById(R.id.etSolution),
                    etHandle = v.findViewById(R.id.etHandle)
                )
                v.findViewById<TextView>(R.id.tvTitle).text = "${row.seq}. ${row.title}"
                // Every item starts as Normal and a radio group cannot be unchecked by tapping, so
                // a row always has one result checked.
                row.rbNormal.isChecked = true

                U.whiteBtn(v.findViewById<Button>(R.id.btnCapture))
                // Both the button and the photo box start a capture, and capture enforces the
                // per-item cap.
                v.findViewById<Button>(R.id.btnCapture).setOnClickListener { capture(row) }
                // 点方框首张也可拍
                v.findViewById<FrameLayout>(R.id.photoBox).setOnClickListener { capture(row) }

                // Choosing Abnormal shows the problem, solution and handle fields. Switching back
                // hides them but keeps their text, which saveDraft still stores and submit still
                // sends.
                row.rg.setOnCheckedChangeListener { _, checkedId ->
                    row.llAbnormal.visibility = if (checkedId == R.id.rbAbnormal) View.VISIBLE else View.GONE
                    updateProgress()
                }

                llItems.addView(v)
                rows.add(row)
                // This draws the empty strip with its take-photo cell; photos restored from a
                // draft are drawn later by applyDraftIfAny.
                refreshPhotos(row)
            }
        }
    }

    // ---------------- 拍照（可多张，最多 maxPerItem） ----------------

    private fun photosOf(seq: Int): ArrayList<File> = photoFiles.getOrPut(seq) { ArrayList() }

    /** 重绘某项的照片缩略格：每张带 序号/总数 角标 + 点击预览 + 长按删除；末尾留“加拍”格（未满时） */
    private fun refreshPhotos(row: Row) {
        row.llPhotos.removeAllViews()
        // Reads without creating an entry, unlike photosOf.
        val list = photoFiles[row.seq] ?: ArrayList<File>()
        row.tvHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        val cellH = U.dp(this, 132)
        val cellW = U.dp(this, 104)
        // One cell per photo in list order. Tapping a cell previews the photo and long-pressing
        // asks to delete it.
        for ((idx, f) in list.withIndex()) {
            val cell = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(cellW, cellH).apply { rightMargin = U.dp(this@InspectActivity, 6) }
            }
            cell.addView(ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(ImageUtil.decodeSampled(f, 900))
                setOnClickListener { previewPhoto(f) }        // 单击放大
                setOnLongClickListener { confirmRemove(row, f); true }   // 长按删除
            })
            // 左上角  序号/总数  角标
            cell.addView(TextView(this).apply {
                // The badge shows the position over the cap, not over the current count, so the
                // second of three photos reads 2/5.
                text = "${idx + 1}/$maxPerItem"
                textSize = 11f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0x99000000.toInt())
                setPadding(U.dp(this@InspectActivity, 5), U.dp(this@InspectActivity, 1), U.dp(this@InspectActivity, 5), U.dp(this@InspectActivity, 1))
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { leftMargin = U.dp(this@InspectActivity, 4); topMargin = U.dp(this@InspectActivity, 4) }
            })
            row.llPhotos.addView(cell)
        }
        // The add cell appears only below the cap, so a strip with five photos holds just
        // thumbnails. Its label says take-photo when the list is empty and add-photo otherwise.
        if (list.size < maxPerItem) {
            row.llPhotos.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(cellW, cellH).apply { rightMargin = U.dp(this@InspectActivity, 6) }
                text = if (list.isEmpty()) "＋\n拍照" else "＋\n加拍"
                gravity = android.view.Gravity.CENTER
                textSize = 15f
                setTextColor(0xFF2563EB.toInt())
                setBackgroundResource(R.drawable.bg_photo_box)
                setOnClickListener { capture(row) }
            })
        }
    }

    private fun confirmRemove(row: Row, f: File) {
        AlertDialog.Builder(this)
            .setMessage("删除这张照片？")
            .setPositiveButton("删除") { _, _ ->
                photoFiles[row.seq]?.remove(f)
                try { f.delete() } catch (e: Exception) { }
                // The photo is matched by its File object, deleted from disk, then the strip and
                // counters are redrawn, so a later saveDraft no longer lists it.
                refreshPhotos(row); updateProgress()
            }
            .setNegativeButton("取消", null).show()
    }

    /** 放大预览（点图片或关闭返回） */
    private fun previewPhoto(f: File) {
        val iv = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(ImageUtil.decodeSampled(f, 1600))
        }
        val dlg = AlertDialog.Builder(this).setView(iv).setPositiveButton("关闭", null).create()
        iv.setOnClickListener { dlg.dismiss() }   // 点图片也关闭
        dlg.show()
    }

    private fun capture(row: Row) {
        // Blocked while submitting so the photo lists stay fixed during upload.
        if (submitting) return
        val list = photoFiles[row.seq]
        // A missing list counts as zero photos.
        if ((list?.size ?: 0) >= maxPerItem) {
            U.toast(this, "每项最多 $maxPerItem 张，长按照片可删除后再拍")
            return
        }
        // 文件名带时间戳
        val file = File(photoDir, "cap_${row.seq}_${System.currentTimeMillis()}.jpg")
        // getUriForFile needs a FileProvider registered under this authority whose paths cover
        // photoDir.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The state is stored before launching because the result arrives in the takePicture
        // callback, not here.
        pendingRow = row; pendingUri = uri; pendingFile = file
        try {
            takePicture.launch(uri)
        } catch (e: Exception) {
            U.toastLong(this, "无法调用相机：${e.message ?: ""}")
        }
    }

    // ---------------- 手写签名 ----------------

    private fun openSignatureDialog() {
        // Not openable during submit, since submit uploads signatureFile.
        if (submitting) return
        val dv = LayoutInflater.from(this).inflate(R.layout.dialog_signature, null)
        val sv = dv.findViewById<SignatureView>(R.id.signView)
        val dlg = AlertDialog.Builder(this).setView(dv).setCancelable(true).create()
        U.whiteBtn(dv.findViewById<Button>(R.id.btnClear))
        U.whiteBtn(dv.findViewById<Button>(R.id.btnCancel))
        dv.findViewById<Button>(R.id.btnClear).setOnClickListener { sv.clear() }
        dv.findViewById<Button>(R.id.btnCancel).setOnClickListener { dlg.dismiss() }
        dv.findViewById<Button>(R.id.btnOk).setOnClickListener {
            // An empty pad is refused, so signatureFile is only ever set to a saved drawing.
            if (sv.isEmpty()) { U.toast(this, "请先手写签名"); return@setOnClickListener }
            val bmp = sv.toBitmap()
            // Each confirmed signature goes to a new timestamped file, and only the name of the
            // latest one is stored in the draft.
            val f = File(signDir, "sign_${System.currentTimeMillis()}.png")
            ImageUtil.savePng(bmp, f)
            // The bitmap is recycled once saved, so the preview is decoded back from the file.
            bmp.recycle()
            signatureFile = f
            ivSignature.setImageBitmap(ImageUtil.decodeSampled(f, 900))
            tvSigHint.visibility = View.GONE
            dlg.dismiss()
            updateProgress()
        }
        dlg.show()
    }

    private fun updateProgress() {
        // withPhoto counts items with at least one photo, shots counts all photos, and done counts
        // items with a photo and a checked result. Example: three rows holding 2, 1 and 0 photos
        // show 2/3 items (3 shots), done 2/3.
        val withPhoto = rows.count { (photoFiles[it.seq]?.size ?: 0) > 0 }
        val shots = rows.sumOf { photoFiles[it.seq]?.size ?: 0 }
        val done = rows.count { (photoFiles[it.seq]?.size ?: 0) > 0 && (it.rbNormal.isChecked || it.rbAbnormal.isChecked) }
        tvProgress.text = "照片 $withPhoto/${rows.size} 项（$shots 张）· 完成 $done/${rows.size}"
    }

    /**
     * Maps the spinner position back to the real list. An empty list or an out-of-range position
     * gives "", which submit treats as nothing chosen.
     */
    private fun currentMaintain(): String = maintainList.getOrNull(spMaintain.selectedItemPosition) ?: ""
    private fun currentCustomer(): String = customerList.getOrNull(spCustomer.selectedItemPosition) ?: ""

    // ---------------- 草稿（本地持久化 + 同步服务器） ----------------
    // 返回任意键：先存草稿再离开。

    private fun leaveWithDraft() { saveDraft(); finish() }

    /** 把当前填写状态写入 filesDir/draft/draft.json，已登录时再把摘要同步到服务器。*/
    private fun saveDraft() {
        // Nothing is written before rows load, so a failed load never overwrites an existing draft
        // with an empty one.
        if (rows.isEmpty()) return
        if (completed) return                       // 已清草稿/已提交：不写，防止返回键把草稿“复活”
        try {
            // Created lazily here, so the first save fixes the id for the rest of this form.
            if (draftClientId.isEmpty()) draftClientId = java.util.UUID.randomUUID().toString()
            val o = JSONObject()
            o.put("client_id", draftClientId)
            o.put("date", inspectDate)
            o.put("date_refreshed", dateRefreshed)
            o.put("position", etPosition.text.toString().trim())
            o.put("maintain", currentMaintain())
            o.put("customer", currentCustomer())
            val ws = JSONArray(); for (w in selectedWorkers) ws.put(w); o.put("workers", ws)
            // Files are stored by name only; restore rebuilds the paths under signDir and
            // photoDir.
            o.put("sig", signatureFile?.name ?: "")
            val ph = JSONObject()
            // Photos are stored as seq -> array of filenames, and every photoFiles entry is
            // written, empty lists included.
            for ((seq, list) in photoFiles) {
                val arr = JSONArray(); for (f in list) arr.put(f.name); ph.put(seq.toString(), arr)
            }
            o.put("photos", ph)
            val items = JSONObject()
            // Result is read from rbNormal alone, the same way submit reads it.
            for (r in rows) {
                items.put(r.seq.toString(), JSONObject()
                    .put("result", if (r.rbNormal.isChecked) "normal" else "abnormal")
                    .put("problem", r.etProblem.text.toString().trim())
                    .put("solution", r.etSolution.text.toString().trim())
                    .put("handle", r.etHandle.text.toString().trim()))
            }
            o.put("items", items)
            draftRoot.mkdirs()
            // The whole draft is replaced on every save. A write error is swallowed so leaving the
            // screen never fails.
            File(draftRoot, "draft.json").writeText(o.toString())
        } catch (e: Exception) {
            // 草稿写失败不影响使用
        }
        // 已登录才同步到服务器；失败静默，不影响本地草稿。
        val tk = Session.token(this)
        // Without a token, the local draft is the only copy.
        if (tk.isEmpty()) return
        // These are the same counts as updateProgress, sent only as a summary. Photos and item
        // texts are not uploaded here.
        val pc = rows.count { (photoFiles[it.seq]?.size ?: 0) > 0 }
        val dc = rows.count { (photoFiles[it.seq]?.size ?: 0) > 0 && (it.rbNormal.isChecked || it.rbAbnormal.isChecked) }
        val body = JSONObject()
            .put("client_id", draftClientId)
            .put("inspector", selectedWorkers.joinToString("、"))
            .put("maintain_unit", currentMaintain())
            .put("customer_unit", currentCustomer())
            .put("position", etPosition.text.toString().trim())
            .put("photo_count", pc)
            .put("done_count", dc)
        // Fire-and-forget with errors ignored. The same client_id goes with every summary and with
        // the final submit as draft_client_id.
        Api.bg { try { Api.call("POST", "/api/drafts", body, tk) } catch (e: Exception) { } }
    }

    /** 进入页面后若有草稿则恢复（照片/签名文件仍在，重绘缩略图）。*/
    private fun applyDraftIfAny() {
        val f = File(draftRoot, "draft.json")
        // No file means a fresh form, so the defaults from onCreate and fillOptions stay.
        if (!f.exists()) return
        try {
            val o = JSONObject(f.readText())
            draftClientId = o.optString("client_id", "")
            // Dates shorter than 16 characters are ignored, keeping the server or device date.
            o.optString("date", "").let { if (it.length >= 16) { inspectDate = it; tvDate.text = "日期：$inspectDate" } }
            // The flag is restored even when false, and applyDateState redraws the button to
            // match.
            dateRefreshed = o.optBoolean("date_refreshed", false); applyDateState()
            o.optString("position", "").let { if (it.isNotEmpty()) etPosition.setText(it) }
            // 下拉按文本恢复选中
            val m = o.optString("maintain", ""); maintainList.indexOf(m).let { if (it >= 0) spMaintain.setSelection(it) }
            val c = o.optString("customer", ""); customerList.indexOf(c).let { if (it >= 0) spCustomer.setSelection(it) }
            // 维保人
            o.optJSONArray("workers")?.let { ws ->
                selectedWorkers.clear()
                // The default worker is replaced by the saved names as they are, even names that
                // are no longer candidates.
                for (i in 0 until ws.length()) selectedWorkers.add(ws.optString(i))
                refreshWorkerText()
            }
            // 照片：值可以是单个文件名字符串或文件名数组
            o.optJSONObject("photos")?.let { ph ->
                for (k in ph.keys()) {
                    // Keys that are not numbers are skipped.
                    val seq = k.toIntOrNull() ?: continue
                    val names = ArrayList<String>()
                    // A plain string value is accepted as one filename, alongside the array form
                    // that saveDraft writes.
                    val v = ph.opt(k)
                    if (v is JSONArray) for (i in 0 until v.length()) names.add(v.optString(i))
                    else if (v is String && v.isNotEmpty()) names.add(v)
                    val list = photosOf(seq)
                    // Saved photos go ahead of a shot that the camera returned before this restore.
                    var at = 0
                    for (nm in names) {
                        val pf = File(photoDir, nm)
                        // Only files still on disk are added, and a name already in the list is
                        // not added twice, so restoring never duplicates thumbnails.
                        if (pf.exists() && list.none { it.name == nm }) list.add(at++, pf)
                    }
                    // Every row with this seq is redrawn. A seq without a row keeps its list, but
                    // the row-based loops never count or upload it.
                    for (r in rows) if (r.seq == seq) refreshPhotos(r)
                }
            }
            // 签名
            val sn = o.optString("sig", "")
            if (sn.isNotEmpty()) {
                val sf = File(signDir, sn)
                // A missing signature file leaves signatureFile null, so submit will ask for a new
                // signature.
                if (sf.exists()) {
                    signatureFile = sf
                    ivSignature.setImageBitmap(ImageUtil.decodeSampled(sf, 900))
                    tvSigHint.visibility = View.GONE
                }
            }
            // 每项状态/文字
            o.optJSONObject("items")?.let { items ->
                for (r in rows) {
                    // Items with no saved entry keep their defaults.
                    val it = items.optJSONObject(r.seq.toString()) ?: continue
                    // Any saved result other than abnormal restores Normal.
                    if (it.optString("result") == "abnormal") { r.rbAbnormal.isChecked = true; r.llAbnormal.visibility = View.VISIBLE }
                    else r.rbNormal.isChecked = true
                    r.etProblem.setText(it.optString("problem", ""))
                    r.etSolution.setText(it.optString("solution", ""))
                    r.etHandle.setText(it.optString("handle", ""))
                }
            }
            // The notice shows only when a position or any photoFiles entry came back.
            if (o.optString("position", "").isNotEmpty() || photoFiles.isNotEmpty()) {
                U.toast(this, "已恢复上次未提交的检查单")
            }
        } catch (e: Exception) {
            // A corrupt draft stops the restore midway, and fields applied before the failure
            // stay.
            U.toastLong(this, "草稿恢复失败：${e.message ?: ""}")
        }
    }

    private fun clearDraft() {
        // Sealing first means a back press after submit cannot recreate the draft through
        // saveDraft.
        completed = true                             // 提交/清草稿后封口，之后不再写草稿
        // Deletes draft.json together with the stored photos and signature files.
        try { draftRoot.deleteRecursively() } catch (e: Exception) { }
        draftClientId = ""                           // 下次进来是全新一单（新 client_id）
    }

    // ---------------- 提交 ----------------

    private var submitting = false

    private fun submit() {
        // capture, signing and date refresh check this flag too, so the form is frozen once the
        // upload starts.
        if (submitting) return   // 提交中不可重复提交

        if (rows.isEmpty()) { U.toast(this, "检查单尚未加载完成"); return }
        val position = etPosition.text.toString().trim()
        // Checks run in this order and stop at the first failure, each with its own message.
        if (position.isEmpty()) { U.toast(this, "请填写维保机位"); etPosition.requestFocus(); return }
        if (selectedWorkers.isEmpty()) { U.toast(this, "请选择维保人"); return }
        if (currentMaintain().isEmpty()) { U.toast(this, "请选择维保单位（设置里没有的话请管理员先添加）"); return }
        if (currentCustomer().isEmpty()) { U.toast(this, "请选择被维保单位（设置里没有的话请管理员先添加）"); return }
        // This check guarantees that signatureFile is non-null for the upload below.
        if (signatureFile == null) { U.toast(this, "请完成博维确认手写签名"); return }

        // Only the first five seqs are listed. Missing photos on items 2, 4, 7, 8, 9 and 11 shows
        // 2,4,7,8,9.
        val missingPhoto = rows.filter { (photoFiles[it.seq]?.size ?: 0) == 0 }
        if (missingPhoto.isNotEmpty()) {
            U.toast(this, "以下检查项还没有照片：" + missingPhoto.take(5).joinToString(",") { it.seq.toString() })
            return
        }
        // Only abnormal items need a problem text; solution and handle may stay blank.
        val missingProb = rows.filter {
            it.rbAbnormal.isChecked && it.etProblem.text.toString().trim().isEmpty()
        }
        if (missingProb.isNotEmpty()) {
            U.toast(this, "异常项必须填写问题记录：" + missingProb.take(5).joinToString(",") { it.seq.toString() })
            return
        }

        // Set before the background work starts, and reset on both success and failure.
        submitting = true
        val token = Session.token(this)
        // Unit, worker and position values are taken here, before the upload loop.
        val maintain = currentMaintain()
        val customer = currentCustomer()
        val worker = selectedWorkers.joinToString("、")
        // This total feeds the progress text and is counted over rows only.
        val totalShots = rows.sumOf { photoFiles[it.seq]?.size ?: 0 }
        showProgress("正在上传照片 0/$totalShots")

        Api.bg {
            try {
                // 所有照片：每张压缩后上传，保留全部，得 URL 列表
                var uploaded = 0
                val photoUrls = HashMap<Int, ArrayList<String>>()
                for (rRow in rows) {
                    // Items without a photo list are skipped, though validation already required
                    // every row to have a photo.
                    val files = photoFiles[rRow.seq] ?: continue
                    val urls = ArrayList<String>()
                    for ((k, f) in files.withIndex()) {
                        uploaded++
                        val compressed = File(cacheDir, "up_${rRow.seq}_$k.jpg")
                        // Each photo is compressed into cacheDir as up_<seq>_<index>.jpg, and that
                        // copy is uploaded while the original in photoDir stays. Any failure ends
                        // the whole submit before the inspection is posted.
                        ImageUtil.compress(f, compressed)
                        urls.add(Api.uploadPhoto(compressed, token))
                        // Updated after each upload, so three photos show 1/3, 2/3, then 3/3.
                        Api.ui { setProgressText("正在上传照片 $uploaded/$totalShots") }
                    }
                    photoUrls[rRow.seq] = urls
                }

                Api.ui { setProgressText("正在上传签名…") }
                // The signature goes up with the same call as the photos, after all of them.
                val sigUrl = Api.uploadPhoto(signatureFile!!, token)

                Api.ui { setProgressText("正在提交检查单…") }
                val itemsArr = JSONArray()
                for (rRow in rows) {
                    itemsArr.put(JSONObject().apply {
                        put("seq", rRow.seq)
                        put("group_name", rRow.group)
                        put("title", rRow.title)
                        put("result", if (rRow.rbNormal.isChecked) "normal" else "abnormal")
                        put("problem", rRow.etProblem.text.toString().trim())
                        put("solution", rRow.etSolution.text.toString().trim())
                        put("handle_result", rRow.etHandle.text.toString().trim())
                        val urls = photoUrls[rRow.seq] ?: ArrayList()
                        // photo holds the first URL, or "" if there is none, next to the full
                        // photos array in capture order.
                        put("photo", urls.firstOrNull() ?: "")          // 首张
                        put("photos", JSONArray().apply { for (u in urls) put(u) })   // 全部
                    })
                }
                val body = JSONObject().apply {
                    put("inspect_date", inspectDate)
                    put("maintain_unit", maintain)
                    put("customer_unit", customer)
                    put("position", position)
                    put("inspector", worker)
                    put("signature", sigUrl)
                    put("items", itemsArr)
                    // Ties the inspection to the draft summaries posted under this id; it is "" if
                    // no draft was ever saved.
                    put("draft_client_id", draftClientId)
                }
                // Only abnormal_count is read from the response. A missing value means 0 and gives
                // the all-normal message.
                val res = Api.call("POST", "/api/inspections", body, token)
                Api.ui {
                    submitting = false
                    dismissProgress()
                    // The draft is cleared before the dialog opens, so no exit from here can save
                    // it again.
                    clearDraft()
                    val abn = res.optInt("abnormal_count", 0)
                    val msg = if (abn > 0) "提交成功，其中 $abn 项异常" else "提交成功，全部正常"
                    // finish runs only when the dialog's button is pressed.
                    AlertDialog.Builder(this)
                        .setTitle("提交完成").setMessage(msg)
                        .setPositiveButton("知道了") { _, _ -> finish() }
                        .show()
                }
            } catch (e: Exception) {
                Api.ui {
                    // On failure the draft and photos are kept and the form unlocks, so submit can
                    // be tried again.
                    submitting = false
                    dismissProgress()
                    U.toastLong(this, "提交失败：${e.message ?: ""}")
                }
            }
        }
    }

    // ---------------- 简单进度遮罩 ----------------

    private fun showProgress(msg: String) {
        val pad = U.dp(this, 20)
        dialogText = TextView(this).apply { text = msg; textSize = 14f; setPadding(pad, pad, pad, pad) }
        // It cannot be cancelled, so the user cannot dismiss it mid-upload. Each call builds a new
        // dialog and replaces both references.
        dialog = AlertDialog.Builder(this).setView(dialogText!!).setCancelable(false).create()
        dialog?.show()
    }
    /**
     * Has no effect when no dialog is showing.
     */
    private fun setProgressText(msg: String) { dialogText?.text = msg }
    private fun dismissProgress() { dialog?.dismiss(); dialog = null; dialogText = null }

    /**
     * The system may destroy this screen while the camera is open. The form goes to the draft,
     * which loadRemote restores, and the pending shot to the state, which onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveDraft()
        (pendingRow?.seq ?: pendingSeq)?.let { outState.putInt("pending_seq", it); outState.putString("pending_file", pendingFile?.path) }
    }

    /**
     * Dismissing here keeps a progress dialog from outliving the activity.
     */
    override fun onDestroy() { dismissProgress(); super.onDestroy() }
}
