/*
 * Tests the background side, which covers GiuNhaService's receiver, KiemTraWorker runs through
 * WorkManager, and HoiActivity's prompt notification and screen, all against the in-process MayChu
 * server. Each test writes preference keys such as active, guiDung, guiSong and daHoi directly,
 * which places the phone at a chosen point in time. It then fires a broadcast, a worker run or a
 * notification action and waits with cho for the server or the preferences to change. loiHoi
 * returns the notification under QG.NOTI_HOI, or null when none is showing.
 */
package shop.thaibinh.quangia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

class NenTest : CoMayChu() {
    private val p get() = QG.sp(app)
    private val now get() = System.currentTimeMillis()
    private fun loiHoi() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(QG.NOTI_HOI)

    @Test fun suDungMay() {
        val m = dangKyMay()
        // create() registers the receiver, and startCommand must post the foreground notification
        // under QG.NOTI_NEN on KENH_NEN.
        val sc = Robolectric.buildService(GiuNhaService::class.java).create().startCommand(0, 1)
        assertEquals(QG.NOTI_NEN, shadowOf(sc.get()).lastForegroundNotificationId)
        assertEquals(QG.KENH_NEN, shadowOf(sc.get()).lastForegroundNotification.channelId)

        // Mở khoá khi vừa báo chưa đầy 20 phút và đang có chuông chờ: ghi mốc, tắt chuông, chưa báo.
        val vuaBao = now; p.edit().putLong("guiDung", vuaBao).putLong("daHoi", 5).apply(); HoiActivity.batHoi(app)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        assertTrue(p.getLong("active", 0) >= vuaBao)
        // guiDung keeping the value vuaBao shows that no report was sent.
        assertEquals(listOf(0L, vuaBao), listOf(p.getLong("daHoi", -1), p.getLong("guiDung", 0)))
        assertNull(loiHoi())
        // Cắm sạc sau 21 phút: báo server.
        p.edit().putLong("guiDung", now - 21 * 60_000L).apply()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle()
        // The beat sent to the server must carry the very active value that was stored.
        cho { m.dung == p.getLong("active", 0) }
        // Chưa đăng ký thì không ghi; service tắt thì thôi nghe.
        val id = p.getString("id", null)
        // active is set to 1 as a marker that any recorded use would overwrite, so finding 1 at
        // the end proves neither of the next two broadcasts was recorded.
        p.edit().remove("id").putLong("active", 1).apply()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        // id is restored only after destroy, so the last broadcast can be recorded only if the
        // receiver is still registered.
        sc.destroy(); p.edit().putString("id", id).apply()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        assertEquals(1L, p.getLong("active", 0))
    }

    @Test fun kiemTra() {
        // A window of 0 to 0 means no sleep, so seven idle hours against a 6-hour limit must raise
        // the prompt.
        val m = dangKyMay(gio = 6, tu = 0, den = 0)
        val active = now - 7 * 3_600_000L
        p.edit().putLong("active", active).apply()
        QG.batDauNen(app)
        cho { loiHoi() != null }
        // batDauNen must send a song beat carrying the stored active time, advance guiSong and
        // post the prompt on KENH_HOI.
        assertEquals(active, m.song)
        assertTrue(p.getLong("guiSong", 0) > active)
        assertEquals(QG.KENH_HOI, loiHoi().channelId)
        // Exactly two starts of GiuNhaService are expected from this one batDauNen call and the
        // check it sets off.
        assertEquals(2, shadowOf(app).allStartedServices.count { it.component!!.className == GiuNhaService::class.java.name })
        val wm = WorkManager.getInstance(app)
        val dau = wm.getWorkInfosForUniqueWork("kiem_tra").get().single().id
        // A second batDauNen must keep the existing unique work rather than replace it, so the
        // work id stays the same.
        QG.batDauNen(app)
        assertEquals(dau, wm.getWorkInfosForUniqueWork("kiem_tra").get().single().id)
    }

    private fun chayKiemTra() {
        // Runs KiemTraWorker once, outside the periodic schedule, and waits for it to succeed, so
        // each test sees exactly one check.
        val w = OneTimeWorkRequest.from(KiemTraWorker::class.java)
        val wm = WorkManager.getInstance(app); wm.enqueue(w)
        cho { wm.getWorkInfoById(w.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test fun baoSongThua() {
        val m = dangKyMay()
        p.edit().putLong("guiSong", now - 50 * 60_000L).apply()
        chayKiemTra()
        // A song beat 50 minutes old is still recent enough that no new beat is sent.
        assertEquals(0L, m.song)
        val cu = now - 56 * 60_000L
        p.edit().putLong("guiSong", cu).apply(); mc.tat()
        chayKiemTra()
        // At 56 minutes a beat is due, but with the server stopped guiSong must stay put, and the
        // worker must still succeed.
        assertEquals(cu, p.getLong("guiSong", 0))
    }

    @Test fun hoiMotLanNgoaiGioNgu() {
        val gio = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")).get(Calendar.HOUR_OF_DAY)
        // The window starts at the current Vietnam hour and lasts two hours, and the modulo wraps
        // it, so hour 23 gives 1380 to 60; guiSong = now keeps a song beat out of the way.
        dangKyMay(gio = 6, tu = gio * 60, den = (gio + 2) % 24 * 60)
        val active = now - 8 * 86_400_000L
        p.edit().putLong("active", active).putLong("guiSong", now).apply()
        chayKiemTra() // đang giờ ngủ
        assertNull(loiHoi())
        // With sleep off, daHoi equal to active marks this idle stretch as already prompted.
        p.edit().putInt("nguTu", 0).putInt("nguDen", 0).putLong("daHoi", active).apply()
        chayKiemTra() // đã hỏi lần lâu không dùng này rồi
        assertNull(loiHoi())
    }

    @Test fun chuaDangKy() {
        // No id is stored, so eight idle days against a 6-hour limit must raise no prompt and
        // start no service.
        p.edit().putInt("gio", 6).putLong("active", now - 8 * 86_400_000L).apply()
        chayKiemTra()
        assertNull(loiHoi())
        assertTrue(shadowOf(app).allStartedServices.isEmpty())
    }

    @Test fun hoiOnKhong() {
        val m = dangKyMay()
        // guiDung = now would hold back an ordinary use report, so the report expected below must
        // come from the button forcing it.
        p.edit().putLong("daHoi", 5).putLong("guiDung", now).apply()
        HoiActivity.batHoi(app)
        val n = loiHoi()
        assertEquals(QG.KENH_HOI to "Quản Gia hỏi thăm: Bố Hùng có ổn không?", n.channelId to n.extras.getString(Notification.EXTRA_TITLE))
        // Opens HoiActivity with the intent held by the notification's full-screen PendingIntent.
        val c = Robolectric.buildActivity(HoiActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup()
        assertTrue(manHinh(c.get()).contains("Bố Hùng có ổn không?"))
        bam(c.get(), "TÔI VẪN ỔN")
        assertTrue(c.get().isFinishing)
        cho { m.dung == p.getLong("active", -1) }
        // Pressing the button must close the screen, report use, reset daHoi to 0 and remove the
        // notification.
        assertEquals(0L, p.getLong("daHoi", -1)); assertNull(loiHoi())

        // Nút "TÔI VẪN ỔN" trên thông báo.
        p.edit().putLong("daHoi", 5).apply(); m.dung = 0
        HoiActivity.batHoi(app)
        // actions[0] is the notification's "TÔI VẪN ỔN" action, handled by OnRoiReceiver.
        loiHoi().actions[0].actionIntent.send(); idle()
        cho { m.dung == p.getLong("active", -1) }
        assertEquals(0L, p.getLong("daHoi", -1)); assertNull(loiHoi())
    }
}
