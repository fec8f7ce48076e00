/*
 * Talks to the app's server: call sends a JSON body with the session token as a bearer header and
 * returns the JSON answer, or throws an Exception carrying the server's message; uploadPhoto sends
 * a file's bytes and returns the server path it was stored under. bg runs a block on a background
 * thread and ui posts one to the main thread. The server is https://appcheck.example unless the
 * JVM system property appcheck.server (such as http://127.0.0.1:8080) names another.
 */
package com.teldatec.appcheck

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
    const val HOST = "https://appcheck.example"

    /** Turns a path, or a url under HOST, into a url on the server in use. */
    fun url(path: String): String = (System.getProperty("appcheck.server") ?: HOST) + path.removePrefix(HOST)

    fun bg(block: () -> Unit) = Thread(block).start()
    fun ui(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    fun call(method: String, path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        val c = open(method, path, token)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return answer(c)
    }

    fun uploadPhoto(file: File, token: String): String {
        val c = open("POST", "/api/upload?name=" + URLEncoder.encode(file.name, "UTF-8"), token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
        return answer(c).getString("url")
    }

    private fun open(method: String, path: String, token: String): HttpURLConnection {
        val c = URL(url(path)).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000; c.readTimeout = 30000
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    /** A 4xx or 5xx answer throws with the body's "message", or with the status when it has none. */
    private fun answer(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        if (code >= 400) {
            val msg = try { JSONObject(text).optString("message") } catch (e: Exception) { "" }
            throw Exception(msg.ifEmpty { "HTTP $code" })
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
