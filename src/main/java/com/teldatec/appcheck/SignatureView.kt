/*
 * A signature pad: finger strokes are drawn as one path; clear empties it, isEmpty tells whether
 * anything was drawn, and toBitmap renders the strokes on white at the view's size.
 */
package com.teldatec.appcheck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Every touch sequence adds to the same Path, so strokes pile up until clear resets it; empty
 * turns false only once a MOVE or UP adds a segment.
 */
class SignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val path = Path()
    private var empty = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE
        strokeWidth = U.dp(context, 3).toFloat(); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Stops a scrolling parent from taking the gesture mid-stroke; DOWN only moves the
            // pen, so a bare tap draws nothing and leaves empty true.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); path.moveTo(e.x, e.y) }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> { path.lineTo(e.x, e.y); empty = false }
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) { canvas.drawPath(path, paint) }

    fun clear() { path.reset(); empty = true; invalidate() }
    fun isEmpty() = empty

    fun toBitmap(): Bitmap {
        // createBitmap throws on a zero side, so a view not yet laid out yields a 1×1 white bitmap
        // instead.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // ARGB_8888 starts fully transparent, so the white fill gives the saved image an opaque
        // background behind the strokes.
        Canvas(bmp).apply { drawColor(Color.WHITE); drawPath(path, paint) }
        return bmp
    }
}
