/*
 * Home after login: shows who is signed in and opens the inspection form, the records and the
 * board; log out clears Session and returns to the login screen.
 */
package com.teldatec.appcheck

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.tvUser).text = "当前用户：${Session.realName(this)}（${Session.username(this)}）"
        findViewById<View>(R.id.btnNewInspection).setOnClickListener { startActivity(Intent(this, InspectActivity::class.java)) }
        findViewById<View>(R.id.btnHistory).setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        findViewById<View>(R.id.btnBoard).setOnClickListener { startActivity(Intent(this, BoardActivity::class.java)) }
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            Session.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}
