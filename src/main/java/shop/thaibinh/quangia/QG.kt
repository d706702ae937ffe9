/*
 * Holds the shared preferences, notification channels, server calls and idle-time arithmetic used
 * by the worker, the prompt screen and the service. All state lives in the qg preferences file.
 * The id key marks registration, active and daHoi track last use and any pending prompt, and
 * guiSong and guiDung throttle reports. Server replies refresh settings through luuTT. batDauNen
 * starts the foreground service and the 15-minute worker; the worker calls goiNgay synchronously,
 * while danhDauDung uses goi to run its request on a background thread.
 */
package shop.thaibinh.quangia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

// Cấu hình + tiện ích dùng chung
object QG {
    // Địa chỉ server; thuộc tính quangia.api trỏ nó sang máy khác (vd. server thay thế trong stubs/)
    private val API get() = System.getProperty("quangia.api", "https://quangia.example/api/")
    const val KENH_NEN = "giu_nha"      // kênh thông báo nhỏ của Service
    const val KENH_HOI = "hoi_on_khong" // kênh báo "Có ổn không?" (toàn màn hình)
    const val NOTI_NEN = 1
    const val NOTI_HOI = 2

    fun sp(c: Context): SharedPreferences = c.getSharedPreferences("qg", Context.MODE_PRIVATE)
    /**
     * Registration is judged only by whether a stored id exists, whatever its value.
     */
    fun daDangKy(c: Context) = sp(c).getString("id", null) != null

    fun taoKenh(c: Context) {
        // Channels exist only from Android O onward. Calling this again is fine, because creating
        // a channel that already exists does not reset it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(KENH_NEN, "Quản Gia đang trông nhà", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Thông báo nhỏ để Quản Gia chạy nền"; setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(KENH_HOI, "Hỏi thăm khi lâu không dùng máy", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Đổ chuông hỏi \"Có ổn không?\""; enableVibration(true)
            }
        )
    }

    // Gọi API nền (không chặn UI). Có callback tuỳ chọn chạy trên thread nền.
    private val luong = Executors.newSingleThreadExecutor()
    fun goi(op: String, body: JSONObject, xong: ((JSONObject?) -> Unit)? = null) {
        luong.execute { val r = goiNgay(op, body); xong?.invoke(r) }
    }

    // Gọi API đồng bộ — CHỈ gọi ở luồng nền (Worker/luong/luong phụ), không gọi trên main.
    fun goiNgay(op: String, body: JSONObject): JSONObject? = try {
        val k = (URL(API + op).openConnection() as HttpURLConnection).apply {
            // Allows 15 seconds to connect and 20 seconds per read.
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000
            doOutput = true; setRequestProperty("Content-Type", "application/json")
        }
        k.outputStream.use { it.write(body.toString().toByteArray()) }
        // Error replies are still parsed as JSON, so an error body can come back as an object. Any
        // exception, such as a network failure or a non-JSON reply, yields null.
        val mg = if (k.responseCode < 400) k.inputStream else k.errorStream
        val s = BufferedReader(InputStreamReader(mg, Charsets.UTF_8)).use { it.readText() }
        JSONObject(s)
    } catch (e: Exception) { null }

    /**
     * Builds a fresh object on each call so callers can add their own fields; missing values
     * become empty strings.
     */
    fun khoa(c: Context): JSONObject =
        JSONObject().put("id", sp(c).getString("id", "")).put("khoa", sp(c).getString("khoa", ""))

    // Lưu cấu hình trả về từ server
    fun luuTT(c: Context, r: JSONObject) {
        // Only keys present in the reply are overwritten. The fallback values apply only when a
        // key is present but its value cannot be read as a number.
        val e = sp(c).edit()
        if (r.has("ten")) e.putString("ten", r.optString("ten"))
        if (r.has("gio")) e.putInt("gio", r.optInt("gio", 12))
        if (r.has("nguTu")) e.putInt("nguTu", r.optInt("nguTu", 22 * 60))
        if (r.has("nguDen")) e.putInt("nguDen", r.optInt("nguDen", 6 * 60))
        if (r.has("ma")) e.putString("ma", r.optString("ma"))
        if (r.has("bot")) e.putString("bot", r.optString("bot"))
        if (r.has("nguoiNha")) e.putInt("nguoiNha", r.optInt("nguoiNha", 0))
        e.apply()
    }

    // ---- Xử lý tính hiệu DÙNG MÁY + hỏi thăm đổ chuông ----
    // Khi người dùng đụng vào máy: ghi mốc dùng, tắt hỏi thăm nếu đang chờ, báo server (chỉ khi có đăng ký).
    fun danhDauDung(c: Context, guiNgay: Boolean = false) {
        if (!daDangKy(c)) return
        val now = System.currentTimeMillis()
        sp(c).edit().putLong("active", now).apply()   // mốc hiện tại của máy sau hoạt động
        // (chỉ tắt chuông nếu ĐANG có chuông chờ)
        if (sp(c).getLong("daHoi", 0L) > 0L) { sp(c).edit().putLong("daHoi", 0L).apply(); HoiActivity.tatHoi(c) }
        // báo thưa: tối đa 1 lần / 20 phút, trừ khi guiNgay
        if (guiNgay || now - sp(c).getLong("guiDung", 0L) > 20 * 60_000L) {
            // The time is saved before the request is sent, so a failed send still counts toward
            // the 20-minute throttle.
            sp(c).edit().putLong("guiDung", now).apply()
            goi("nhip", khoa(c).put("loai", "dung").put("luc", now)) { r -> if (r != null && r.optBoolean("ok")) luuTT(c, r) }
        }
    }

    // --- Toán giờ-trong-ngày & lịch ngủ (múi giờ Việt Nam) ---
    fun nguLuc(t: Long, tu: Int, den: Int): Boolean {
        // Takes minutes since midnight in Vietnam time, so the sleep window does not depend on the
        // device's time zone.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")).apply { timeInMillis = t }
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        if (tu == den) return false
        // When tu is after den, the window crosses midnight. With 1320 and 360, 23:30 (1410) and
        // 05:59 (359) are asleep, but 06:00 (360) is not. Equal bounds mean there is no sleep
        // window.
        return if (tu < den) m in tu until den else (m >= tu || m < den)
    }
    // Số phút ACTIVE trong khoảng (bỏ qua lịch ngủ), mỗi bước 10 phút. Quét tối đa 7 ngày.
    fun phutThuc(a: Long, b: Long, tu: Int, den: Int): Int {
        var n = 0
        // The start is clamped to 7 days back, which caps the loop at 1008 samples. Each awake
        // sample adds 10 minutes, so a 25-minute span samples at 0, 10 and 20 minutes and returns
        // 30.
        var t = maxOf(a, b - 7L * 86_400_000L)
        while (t < b) { if (!nguLuc(t, tu, den)) n += 10; t += 600_000 }
        return n
    }

    // Khởi động Service nền (chạy mãi) + lên lịch WorkManager (mỗi 15 phút)
    fun batDauNen(c: Context) {
        if (!daDangKy(c)) return
        // Start failures are ignored, because the worker calls this again on every run.
        try { ContextCompat.startForegroundService(c, Intent(c, GiuNhaService::class.java)) } catch (_: Exception) {}
        // KEEP leaves an existing schedule untouched, so repeated calls do not push back the next
        // run.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "kiem_tra", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(KiemTraWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * Formats minutes since midnight, for example 1320 becomes 22:00.
     */
    fun gioPhut(m: Int): String = String.format("%02d:%02d", m / 60, m % 60)
}
