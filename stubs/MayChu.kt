/*
 * Stand-in for Quản Gia's server, which can't be had here. It serves the app's POST calls
 * (API address + operation, JSON in and out) on a loopback port and keeps every phone in memory.
 * The Telegram bot that relatives send the family code to is not rebuilt: lienKet(ma) links a
 * relative as the bot would. Point the app at it with the system property quangia.api = diaChi.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

class MayChu(var bot: String = "QuanGiaBot") {
    class May(val khoa: String, val ma: String) {
        var ten = ""; var gio = 12; var nguTu = 22 * 60; var nguDen = 6 * 60; var nguoiNha = 0
        var dung = 0L; var song = 0L // mốc "luc" của nhịp dùng máy / nhịp sống gần nhất
    }
    val may = HashMap<String, May>()
    private val ngauNhien = SecureRandom()
    private val sv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val diaChi get() = "http://127.0.0.1:${sv.address.port}/api/"

    init {
        sv.createContext("/api/") { x ->
            val vao = JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8))
            val ra = synchronized(this) { xuLy(x.requestURI.path.removePrefix("/api/"), vao) }
                .toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            x.sendResponseHeaders(200, ra.size.toLong()); x.responseBody.use { it.write(ra) }
        }
        sv.start()
    }

    fun tat() = sv.stop(0)

    // Người nhà gửi mã cho bot Telegram: bot nối người đó vào máy có mã này.
    @Synchronized fun lienKet(ma: String) = may.values.first { it.ma == ma }.nguoiNha++

    private fun loi(x: String) = JSONObject().put("ok", false).put("x", x)
    private fun caiDat(m: May) = JSONObject().put("ok", true).put("ten", m.ten).put("gio", m.gio)
        .put("nguTu", m.nguTu).put("nguDen", m.nguDen).put("ma", m.ma).put("bot", bot).put("nguoiNha", m.nguoiNha)
    private fun luu(m: May, v: JSONObject) {
        m.ten = v.optString("ten").trim(); m.gio = v.optInt("gio", m.gio)
        m.nguTu = v.optInt("nguTu", m.nguTu); m.nguDen = v.optInt("nguDen", m.nguDen)
    }

    private fun xuLy(op: String, v: JSONObject): JSONObject {
        if (op == "dangky") {
            if (v.optString("ten").isBlank()) return loi("Chưa nhập tên người dùng máy.")
            var ma: String
            do ma = "%06d".format(ngauNhien.nextInt(1_000_000)) while (may.values.any { it.ma == ma })
            val id = UUID.randomUUID().toString()
            val m = May(UUID.randomUUID().toString(), ma).also { luu(it, v); may[id] = it }
            return caiDat(m).put("id", id).put("khoa", m.khoa)
        }
        val id = v.optString("id")
        val m = may[id]?.takeIf { it.khoa == v.optString("khoa") } ?: return loi("Máy này chưa đăng ký.")
        return when (op) {
            "nhip" -> { if (v.optString("loai") == "dung") m.dung = v.optLong("luc") else m.song = v.optLong("luc"); caiDat(m) }
            "caidat" -> { luu(m, v); caiDat(m) }
            "thu" -> JSONObject().put("ok", true).put("nguoiNha", m.nguoiNha)
            "xoa" -> { may.remove(id); JSONObject().put("ok", true) }
            else -> loi("Không có thao tác $op.")
        }
    }
}
