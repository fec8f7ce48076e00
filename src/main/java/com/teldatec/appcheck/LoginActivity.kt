/*
 * The launcher: an open session goes straight to MainActivity. Otherwise the login click checks
 * that both fields are filled, posts them to the login endpoint inside Api.bg, stores the answer
 * with Session.save and opens MainActivity; a refused login shows the server's message. The
 * register link opens RegisterActivity.
 */
package com.teldatec.appcheck

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.isLoggedIn(this)) { openMain(); return }
        setContentView(R.layout.activity_login)
        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPwd = findViewById<EditText>(R.id.etPassword)
        val btn = findViewById<Button>(R.id.btnLogin)
        findViewById<View>(R.id.btnRegister).setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        btn.setOnClickListener {
            // Trimmed like the register form, which trims what it stores.
            val u = etUser.text.toString().trim()
            val p = etPwd.text.toString().trim()
            if (u.isEmpty() || p.isEmpty()) {
                U.toast(this, "请输入用户名和密码")
                return@setOnClickListener
            }
            btn.isEnabled = false
            Api.bg {
                try {
                    val d = Api.call("POST", "/api/auth/login", JSONObject().put("username", u).put("password", p))
                    Api.ui {
                        btn.isEnabled = true
                        Session.save(this, d.optString("token"), d.optString("username"), d.optString("real_name"), d.optString("role"))
                        openMain()
                    }
                } catch (e: Exception) {
                    Api.ui {
                        btn.isEnabled = true
                        U.toastLong(this, e.message ?: "登录失败")
                    }
                }
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
