/*
 * Registers a new account from a form: the submit click reads six trimmed fields and runs local
 * checks, then sends them as JSON to the register endpoint inside Api.bg. On success it shows a
 * toast and closes the screen; on failure it shows the error text. The submit button stays
 * disabled while a request is in flight.
 */
package com.teldatec.appcheck

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val etName = findViewById<EditText>(R.id.etRealName)
        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPwd = findViewById<EditText>(R.id.etPassword)
        val etPwd2 = findViewById<EditText>(R.id.etPassword2)
        val etTrade = findViewById<EditText>(R.id.etTrade)
        val etPhone = findViewById<EditText>(R.id.etPhone)
        val btn = findViewById<Button>(R.id.btnSubmit)
        // Checks run in a fixed order and return at the first failure, so only one toast shows per
        // tap; because every field is trimmed first, a field of only spaces counts as empty.
        btn.setOnClickListener {
            val name = etName.text.toString().trim()
            val u = etUser.text.toString().trim()
            val p = etPwd.text.toString().trim()
            val p2 = etPwd2.text.toString().trim()
            val trade = etTrade.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            if (name.isEmpty() || u.isEmpty() || p.isEmpty() || p2.isEmpty() || trade.isEmpty() || phone.isEmpty()) {
                U.toast(this, "姓名、用户名、密码、确认密码、工种、手机号均为必填")
                return@setOnClickListener
            }
            if (u.length < 3) {
                U.toast(this, "用户名至少3位")
                return@setOnClickListener
            }
            if (p.length < 6) {
                U.toast(this, "密码至少6位")
                return@setOnClickListener
            }
            if (p != p2) {
                U.toast(this, "两次输入的密码不一致")
                return@setOnClickListener
            }
            // Accepts exactly 11 digits with a leading 1: "13800138000" passes, while "1380013800"
            // (10 digits) or "23800138000" fails.
            if (!Regex("^1\\d{10}\$").matches(phone)) {
                U.toast(this, "请输入 11 位手机号")
                return@setOnClickListener
            }
            // Disabling the button blocks duplicate submissions, and both the success and catch
            // branches turn it back on.
            btn.isEnabled = false
            Api.bg {
                try {
                    val body = JSONObject().put("username", u).put("password", p)
                        .put("real_name", name).put("trade", trade).put("phone", phone)
                    // Any exception from this call is caught below, and its message is shown, or a
                    // fallback text when the message is null.
                    Api.call("POST", "/api/auth/register", body)
                    Api.ui {
                        btn.isEnabled = true
                        U.toastLong(this, "注册成功，请登录")
                        // Closing the activity only after a successful call returns the user to
                        // the previous screen to log in.
                        finish()
                    }
                } catch (e: Exception) {
                    Api.ui {
                        btn.isEnabled = true
                        U.toastLong(this, e.message ?: "注册失败")
                    }
                }
            }
        }
    }
}
