/*
 * RegisterActivity's own checks under Robolectric: each bad form is refused with the code's toast
 * and nothing is sent (appcheck.server points at a port where nothing listens).
 */
package com.teldatec.appcheck

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Test
    fun refusesBadFormsWithoutSending() {
        System.setProperty("appcheck.server", "http://127.0.0.1:9")
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val good = listOf("张三", "zhangsan", "secret1", "secret1", "电工", "13800138000")
        val ids = listOf(R.id.etRealName, R.id.etUsername, R.id.etPassword, R.id.etPassword2, R.id.etTrade, R.id.etPhone)
        val cases = listOf(
            listOf("", "", "", "", "", "") to "姓名、用户名、密码、确认密码、工种、手机号均为必填",
            good.toMutableList().apply { this[1] = "zs" } to "用户名至少3位",
            good.toMutableList().apply { this[2] = "12345"; this[3] = "12345" } to "密码至少6位",
            good.toMutableList().apply { this[3] = "secret2" } to "两次输入的密码不一致",
            good.toMutableList().apply { this[5] = "1380013800" } to "请输入 11 位手机号",
        )
        val btn = a.findViewById<Button>(R.id.btnSubmit)
        for ((form, toast) in cases) {
            ids.zip(form).forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
            btn.performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // A request in flight would have disabled the button.
            assertTrue(btn.isEnabled)
        }
    }
}
