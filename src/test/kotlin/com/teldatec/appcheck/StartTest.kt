/*
 * The launcher and home against the stub server: log in, register, home and log out.
 */
package com.teldatec.appcheck

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun logInRefusesEmptyFieldsAndWrongPasswordThenOpensHome() {
        // register is called before the login screen starts, so the wrong-password attempt below
        // reaches an existing user; the stub answers a password mismatch with 401 and "用户名或密码错误".
        register("wangwu", "王五")
        val login = start(LoginActivity::class.java)
        click(login, R.id.btnLogin)
        // The toast is read right after the click with no waitFor, so the empty-field refusal must
        // appear before any request is made.
        assertEquals("请输入用户名和密码", toast())
        type(login, R.id.etUsername, "wangwu"); type(login, R.id.etPassword, "wrong12")
        click(login, R.id.btnLogin)
        waitFor("refusal") { toast() == "用户名或密码错误" }
        // A refused login must leave no session behind.
        assertFalse(Session.isLoggedIn(login))

        val main = logIn(login, "wangwu")
        // The header joins the real name and the username, so 王五 and wangwu give
        // "当前用户：王五（wangwu）".
        assertEquals("当前用户：王五（wangwu）", main.findViewById<TextView>(R.id.tvUser).text.toString())
        assertTrue(Session.isLoggedIn(main))
    }

    @Test
    fun registerCreatesAnAccountOnceThatThenLogsIn() {
        val login = start(LoginActivity::class.java)
        // The same form is sent twice: the first pass creates zhaoliu and finishes the screen,
        // while the second hits the stub's duplicate-username check, which answers 409 "用户名已被注册"
        // and leaves the screen open.
        for (attempt in 1..2) {
            click(login, R.id.btnRegister)
            val reg = next(login, RegisterActivity::class.java)
            listOf(R.id.etRealName to "赵六", R.id.etUsername to "zhaoliu", R.id.etPassword to "secret1",
                R.id.etPassword2 to "secret1", R.id.etTrade to "电工", R.id.etPhone to "13800138000").forEach { (id, v) -> type(reg, id, v) }
            click(reg, R.id.btnSubmit)
            if (attempt == 1) {
                waitFor("registered") { reg.isFinishing }
                assertEquals("注册成功，请登录", toast())
            } else {
                waitFor("refusal") { toast() == "用户名已被注册" }
                assertFalse(reg.isFinishing)
            }
        }
        assertEquals("当前用户：赵六（zhaoliu）", logIn(login, "zhaoliu").findViewById<TextView>(R.id.tvUser).text.toString())
    }

    @Test
    fun homeOpensEachScreenAndLogOutClearsTheSession() {
        val main = signedIn()
        click(main, R.id.btnNewInspection); next(main, InspectActivity::class.java)
        click(main, R.id.btnHistory); next(main, HistoryActivity::class.java)
        click(main, R.id.btnBoard); next(main, BoardActivity::class.java)

        // An open session skips the login screen.
        val again = start(LoginActivity::class.java)
        // Skipping means the launcher finishes itself at once and hands over to MainActivity,
        // which next confirms.
        assertTrue(again.isFinishing)
        next(again, MainActivity::class.java)

        // Logging out from the first home screen must clear the session and route back to a login
        // screen that stays open.
        click(main, R.id.btnLogout)
        assertFalse(Session.isLoggedIn(main))
        assertTrue(main.isFinishing)
        val login = next(main, LoginActivity::class.java)
        assertFalse(login.isFinishing)
    }
}
