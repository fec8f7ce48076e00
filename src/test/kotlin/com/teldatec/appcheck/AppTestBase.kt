/*
 * Shared ground for the tests that run against the stub server: each test starts it in-process on
 * a free port and points appcheck.server at it; the helpers drive the app's screens as a user
 * would and idle the main looper while the app's background calls finish.
 */
package com.teldatec.appcheck

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.StubServer

abstract class AppTestBase {
    lateinit var stub: StubServer

    @Before fun startStub() { stub = StubServer().start(); System.setProperty("appcheck.server", stub.url) }
    @After fun stopStub() { stub.stop() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        repeat(400) { idle(); if (cond()) return; Thread.sleep(15) }
        fail("timed out waiting for $what")
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Sets up the activity that `from` started last, after checking that it is of class cls. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return start(cls, i)
    }

    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun register(user: String, realName: String) = Api.call("POST", "/api/auth/register", JSONObject()
        .put("username", user).put("password", "secret1").put("real_name", realName).put("trade", "电工").put("phone", "13800138000"))

    /** Logs in on the login screen and returns the MainActivity it opens. */
    fun logIn(login: LoginActivity, user: String, password: String = "secret1"): MainActivity {
        type(login, R.id.etUsername, user); type(login, R.id.etPassword, password)
        click(login, R.id.btnLogin)
        waitFor("login") { login.isFinishing }
        return next(login, MainActivity::class.java)
    }

    /** A registered user, signed in from the launcher. */
    fun signedIn(user: String = "wangwu", realName: String = "王五"): MainActivity {
        register(user, realName)
        return logIn(start(LoginActivity::class.java), user)
    }
}
