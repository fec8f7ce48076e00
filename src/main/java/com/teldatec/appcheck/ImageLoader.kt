/*
 * Loads a server image into an ImageView: the bytes are fetched and decoded on a background
 * thread, through Api.url so that appcheck.server applies, and set on the main thread. A failed
 * load leaves the view as it was.
 */
package com.teldatec.appcheck

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

object ImageLoader {
    fun load(url: String, iv: ImageView) {
        Api.bg {
            try {
                val bmp = URL(Api.url(url)).openStream().use { BitmapFactory.decodeStream(it) }
                if (bmp != null) Api.ui { iv.setImageBitmap(bmp) }
            } catch (e: Exception) { }
        }
    }
}
