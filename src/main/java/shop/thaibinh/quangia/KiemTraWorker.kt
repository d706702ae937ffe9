/*
 * Runs a periodic background check that, only on a registered device, restarts the background
 * service, sends an occasional alive signal and decides whether to raise the wellbeing prompt. It
 * reads the last-use time active, written by QG.danhDauDung. It also reads the daHoi mark: when
 * daHoi equals active, this idle stretch has already been asked about.
 */
package shop.thaibinh.quangia

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

// WorkManager chạy mỗi ~15 phút.
// - Đảm bảo GiuNhaService được khởi động lại (lưới an toàn).
// - Gửi báo "sống" nếu đã lâu không gửi.
// - Quyết định có hỏi thăm ("Có ổn không?") khi lâu không dùng máy hay không.
class KiemTraWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        val c = applicationContext
        // Returns success without doing anything until the device is registered.
        if (!QG.daDangKy(c)) return Result.success()

        // Bảo đảm service nền đang sống
        try { QG.batDauNen(c) } catch (_: Exception) {}

        val p = QG.sp(c)
        val now = System.currentTimeMillis()
        val active = p.getLong("active", now)   // chưa có mốc dùng máy thì lấy mốc hiện tại để khỏi hỏi oan

        // Báo "sống" thưa: ít nhất 55 phút / lần
        if (now - p.getLong("guiSong", 0L) > 55 * 60_000L) {
            // The alive signal carries the last-use time, not the current time. guiSong advances
            // only on an ok reply, so a failed send is tried again on the next run.
            val r = QG.goiNgay("nhip", QG.khoa(c).put("loai", "song").put("luc", active))
            if (r != null && r.optBoolean("ok")) { p.edit().putLong("guiSong", now).apply(); QG.luuTT(c, r) }
        }

        // Hỏi thăm: đủ ngưỡng "X giờ không dùng máy" (tính theo phút ACTIVE) + đang KHÔNG trong lịch ngủ.
        // Ngưỡng cấu hình gio = "không dùng máy liên tục quá X giờ thì hỏi" (mặc định 12h).
        val gio = p.getInt("gio", 12)
        // Example: the default of 12 hours needs 720 awake minutes since active, and time inside
        // the default 22:00 to 06:00 sleep window does not count toward them.
        val thuc = QG.phutThuc(active, now, p.getInt("nguTu", 1320), p.getInt("nguDen", 360))
        if (thuc >= gio * 60 && p.getLong("daHoi", 0L) != active && !QG.nguLuc(now, p.getInt("nguTu", 1320), p.getInt("nguDen", 360))) {
            // The mark is stored before prompting, so the same idle stretch triggers batHoi only
            // once.
            p.edit().putLong("daHoi", active).apply()
            HoiActivity.batHoi(c)
        }
        return Result.success()
    }
}
