/*
 * Keeps login state in a private SharedPreferences file: save writes all four values in one edit,
 * the getters read them back with defaults, and clear removes everything.
 */
package com.teldatec.appcheck

import android.content.Context
import android.content.SharedPreferences

/** 登录态存储：用 SharedPreferences 持久化 token 和基本信息 */
object Session {
    private const val NAME = "ac_session"
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun save(c: Context, token: String, username: String, realName: String, role: String) {
        sp(c).edit()
            .putString("token", token).putString("username", username)
            .putString("real_name", realName).putString("role", role).apply()
    }

    /**
     * A missing token reads as an empty string, which isLoggedIn treats as logged out.
     */
    fun token(c: Context) = sp(c).getString("token", "") ?: ""
    fun username(c: Context) = sp(c).getString("username", "") ?: ""
    fun realName(c: Context) = sp(c).getString("real_name", "") ?: ""
    /**
     * With no saved role this returns "worker", so isAdmin stays false until "admin" is stored.
     */
    fun role(c: Context) = sp(c).getString("role", "worker") ?: "worker"
    fun isAdmin(c: Context) = role(c) == "admin"
    fun isLoggedIn(c: Context) = token(c).isNotEmpty()
    fun clear(c: Context) = sp(c).edit().clear().apply()
}
