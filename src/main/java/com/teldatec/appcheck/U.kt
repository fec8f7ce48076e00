/*
 * Small UI helpers shared by the screens: dp to pixels, short and long toasts, and the white
 * secondary button style.
 */
package com.teldatec.appcheck

import android.content.Context
import android.widget.Button
import android.widget.Toast

object U {
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()
    fun toast(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    fun toastLong(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_LONG).show()

    /** White card background with brand-coloured text, for buttons beside a primary one. */
    fun whiteBtn(b: Button) {
        b.setBackgroundResource(R.drawable.bg_card)
        b.setTextColor(b.context.getColor(R.color.brand))
    }
}
