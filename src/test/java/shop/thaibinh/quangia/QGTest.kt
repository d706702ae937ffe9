/*
 * Checks QG's pure helpers at fixed instants in Vietnam time. They cover whether an instant falls
 * inside the sleep window, how many awake minutes lie between two instants, and how luuTT writes a
 * server reply into preferences.
 */
package shop.thaibinh.quangia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class QGTest {
    // Mốc giờ Việt Nam ngày 15/01/2026.
    private fun luc(gio: Int, phut: Int) = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
        .apply { set(2026, 0, 15, gio, phut, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * Windows are in minutes from midnight, with the start inside and the end outside, so 1320–360
     * covers 05:59 but not 06:00, and 780–900 covers 13:00 but not 15:00.
     */
    @Test fun nguLuc() {
        // 22:00–06:00 qua nửa đêm; 13:00–15:00 trong ngày; hai mốc bằng nhau là không ngủ.
        assertEquals(listOf(true, true, false, false, true, false, false),
            listOf(QG.nguLuc(luc(23, 30), 1320, 360), QG.nguLuc(luc(5, 59), 1320, 360),
                QG.nguLuc(luc(6, 0), 1320, 360), QG.nguLuc(luc(12, 0), 1320, 360),
                QG.nguLuc(luc(13, 0), 780, 900), QG.nguLuc(luc(15, 0), 780, 900), QG.nguLuc(luc(0, 0), 0, 0)))
    }

    @Test fun phutThuc() {
        // 20:00 đến 08:00 hôm sau, ngủ 22:00–06:00: 4 tiếng thức. 30 ngày chỉ tính 7 ngày cuối.
        assertEquals(240, QG.phutThuc(luc(20, 0), luc(20, 0) + 12 * 3_600_000L, 1320, 360))
        // Thirty days with no sleep give 10080, which is seven days of minutes, so only the latest
        // seven days are counted.
        assertEquals(7 * 24 * 60, QG.phutThuc(luc(0, 0) - 30 * 86_400_000L, luc(0, 0), 0, 0))
    }

    @Test fun luuTT() {
        val c = RuntimeEnvironment.getApplication()
        QG.luuTT(c, JSONObject().put("ten", "Bà nội").put("gio", 6).put("nguTu", 60).put("nguDen", 120)
            .put("ma", "111222").put("bot", "b").put("nguoiNha", 2))
        // The second, partial reply must overwrite nguoiNha and leave ten, ma and bot alone. The
        // expected 12 shows that its non-numeric gio replaces the earlier 6 rather than keeping
        // it.
        QG.luuTT(c, JSONObject().put("gio", "x").put("nguoiNha", 3))
        assertEquals(mapOf("ten" to "Bà nội", "gio" to 12, "nguTu" to 60, "nguDen" to 120, "ma" to "111222",
            "bot" to "b", "nguoiNha" to 3), QG.sp(c).all)
    }
}
