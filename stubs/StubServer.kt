/*
 * Stands in for appcheck's server, which can't be had here. It serves the server's JSON contract on
 * a loopback port and does the real work in memory: it registers users, checks passwords, issues
 * and checks bearer tokens, keeps draft summaries, stores uploads in a temporary folder and serves
 * them under /uploads/, stores inspections, and computes the lists and the board from them. The
 * checklist and the two unit lists come from stub-data.json beside it. Tests start it in-process;
 * `mvn -q test-compile exec:java` starts it on its own (port 8080, or -Dstub.port=<port>).
 */
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0) {
    private class Refused(val status: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val data = JSONObject(StubServer::class.java.getResource("/stub-data.json")!!.readText())
    private val uploadDir: File = Files.createTempDirectory("appcheck-uploads").toFile()
    private val users = LinkedHashMap<String, JSONObject>()
    private val tokens = HashMap<String, String>()
    val drafts = HashMap<String, JSONObject>()
    val inspections = ArrayList<JSONObject>()

    val url get() = "http://127.0.0.1:${http.address.port}"

    init { http.createContext("/") { ex -> answer(ex) } }

    fun start() = apply { http.start() }
    fun stop() { http.stop(0); uploadDir.deleteRecursively() }

    private fun answer(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/uploads/")) {
                val f = File(uploadDir, path.substringAfterLast('/'))
                if (!f.isFile) throw Refused(404, "文件不存在")
                send(ex, 200, f.readBytes(), "application/octet-stream")
            } else {
                sendJson(ex, 200, route(ex, ex.requestMethod + " " + path))
            }
        } catch (e: Refused) {
            sendJson(ex, e.status, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            sendJson(ex, 400, JSONObject().put("message", "请求无效：${e.message}"))
        }
    }

    private fun sendJson(ex: HttpExchange, status: Int, o: JSONObject) = send(ex, status, o.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    private fun query(ex: HttpExchange, name: String): String? = ex.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    private fun route(ex: HttpExchange, route: String): JSONObject = when (route) {
        "POST /api/auth/register" -> register(body(ex))
        "POST /api/auth/login" -> login(body(ex))
        "GET /api/health" -> JSONObject().put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        else -> {
            val me = users.getValue(tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Refused(401, "请先登录"))
            when {
                route == "GET /api/checklist" -> JSONObject().put("groups", data.getJSONArray("checklist"))
                route == "GET /api/options" -> JSONObject().put("options", JSONObject()
                    .put("maintain_unit", data.getJSONArray("maintain_unit")).put("customer_unit", data.getJSONArray("customer_unit"))
                    .put("worker", JSONArray(users.values.map { it.getString("real_name") })))
                route == "POST /api/drafts" -> body(ex).let { d ->
                    drafts[d.getString("client_id")] = d.put("user", me.getString("username")); JSONObject().put("ok", true)
                }
                route == "POST /api/upload" -> {
                    val f = File(uploadDir, UUID.randomUUID().toString() + "_" + (query(ex, "name") ?: "file").substringAfterLast('/'))
                    f.writeBytes(ex.requestBody.readBytes())
                    JSONObject().put("url", "/uploads/" + f.name)
                }
                route == "POST /api/inspections" -> submit(body(ex))
                route == "GET /api/inspections" -> JSONObject().put("items", JSONArray(
                    inspections.reversed().take(query(ex, "limit")?.toInt() ?: 20).map { head(it) }))
                route.startsWith("GET /api/inspections/") -> {
                    val o = inspections.find { it.getInt("id").toString() == route.substringAfterLast('/') } ?: throw Refused(404, "检查单不存在")
                    JSONObject().put("inspection", head(o).put("signature", o.getString("signature"))).put("items", o.getJSONArray("items"))
                }
                route == "GET /api/board" -> board()
                else -> throw Refused(404, "没有这个接口：$route")
            }
        }
    }

    private fun register(b: JSONObject): JSONObject {
        val u = b.optString("username").trim()
        if (u.isEmpty() || b.optString("password").isEmpty() || b.optString("real_name").isEmpty()) throw Refused(400, "请填写完整信息")
        if (u in users) throw Refused(409, "用户名已被注册")
        users[u] = JSONObject().put("username", u).put("password", b.getString("password")).put("real_name", b.getString("real_name"))
            .put("trade", b.optString("trade")).put("phone", b.optString("phone")).put("role", "worker")
        return JSONObject().put("ok", true)
    }

    private fun login(b: JSONObject): JSONObject {
        val user = users[b.optString("username")]
        if (user == null || user.getString("password") != b.optString("password")) throw Refused(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.getString("username")
        return JSONObject().put("token", token).put("username", user.getString("username"))
            .put("real_name", user.getString("real_name")).put("role", user.getString("role"))
    }

    private fun submit(b: JSONObject): JSONObject {
        val items = b.getJSONArray("items")
        val abnormal = (0 until items.length()).count { items.getJSONObject(it).optString("result") != "normal" }
        val o = JSONObject(b.toString()).put("id", inspections.size + 1).put("abnormal_count", abnormal).put("total_items", items.length())
        inspections.add(o)
        drafts.remove(b.optString("draft_client_id"))
        return JSONObject().put("id", o.getInt("id")).put("abnormal_count", abnormal)
    }

    private fun head(o: JSONObject) = JSONObject().apply {
        for (k in listOf("id", "inspect_date", "position", "inspector", "maintain_unit", "customer_unit", "abnormal_count", "total_items")) put(k, o.get(k))
    }

    /** Counts per position and per person (an inspector list is joined with "、"), with abnormal items as abn. */
    private fun board(): JSONObject {
        val month = SimpleDateFormat("yyyy-MM").format(Date())
        val abnItems = inspections.sumOf { it.getInt("abnormal_count") }
        val allItems = inspections.sumOf { it.getInt("total_items") }
        fun tally(key: (JSONObject) -> List<String>, name: String) = JSONArray(
            inspections.flatMap { o -> key(o).map { it to o.getInt("abnormal_count") } }.groupBy({ it.first }, { it.second })
                .map { (k, abn) -> JSONObject().put(name, k).put("n", abn.size).put("abn", abn.sum()) }
                .sortedByDescending { it.getInt("n") })
        return JSONObject()
            .put("summary", JSONObject().put("total", inspections.size)
                .put("month", inspections.count { it.getString("inspect_date").startsWith(month) })
                .put("abnormal_items", abnItems)
                .put("abnormal_rate", if (allItems == 0) 0.0 else Math.round(abnItems * 1000.0 / allItems) / 10.0))
            .put("by_position", tally({ listOf(it.getString("position")) }, "position"))
            .put("by_worker", tally({ o -> o.getString("inspector").split("、").filter { it.isNotEmpty() } }, "inspector"))
            .put("recent", JSONArray(inspections.reversed().take(10).map { head(it) }))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(System.getProperty("stub.port")?.toInt() ?: 8080).start()
            println("appcheck stub server on ${s.url}")
        }
    }
}
