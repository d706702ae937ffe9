/*
 * Drives MainActivity under Robolectric against the in-process MayChu server, pressing buttons by
 * their label prefix. After each action it checks what the screen shows, the preferences from
 * QG.sp, the server's phone records, the started services and activities, and the unique
 * "kiem_tra" work. Each test registers through the form or through dangKyMay before it acts.
 * Server failures come from mc.tat(), which stops the HTTP server so that the next call cannot
 * connect. The app's calls finish off the main thread, so checks go through cho, which idles the
 * main looper until the condition holds or ten seconds pass.
 */
package shop.thaibinh.quangia

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.Spinner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : CoMayChu() {
    /**
     * Runs the activity through Robolectric's full setup lifecycle, up to visible, before the test
     * touches it.
     */
    private fun mo() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Clears earlier toasts, runs the action, then waits for a toast other than the "Đang kết
     * nối…" progress text, so the returned text is the outcome message and not the progress
     * message.
     */
    private fun toast(bam: () -> Unit): String {
        ShadowToast.reset(); bam()
        cho { ShadowToast.getTextOfLatestToast().let { it != null && it != "Đang kết nối…" } }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Only the most recent dialog can be reached, so each press must come right after the action
     * that opened that dialog.
     */
    private fun hop(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Idles the looper after the click so the dialog's handler has run before the next assertion.
     */
    private fun bamHop(nut: Int) { hop().getButton(nut).performClick(); idle() }

    @Test fun dangKy() {
        val a = mo().get(); val ten = tim(a.window.decorView, EditText::class.java)[0]
        // Only the input class bits are compared, so flags on top of plain text, such as
        // capitalisation, may differ.
        assertEquals(InputType.TYPE_CLASS_TEXT, ten.inputType and InputType.TYPE_MASK_CLASS)
        ten.setText(" Bố Hùng ")
        val chon = tim(a.window.decorView, Spinner::class.java)
        // The assertions below fix the mapping: positions 0, 21 and 5 must save 6 hours, 1260
        // minutes and 300 minutes.
        chon[0].setSelection(0); chon[1].setSelection(21); chon[2].setSelection(5)
        bam(a, "Bắt đầu bảo vệ")
        // Registration completes on a background call, so the test waits for QG.daDangKy before
        // reading preferences; the stored name must come back without the surrounding spaces.
        cho { QG.daDangKy(a) }

        val p = QG.sp(a); val m = mc.may.getValue(p.getString("id", "")!!)
        assertEquals(m.khoa, p.getString("khoa", ""))
        assertEquals(listOf("Bố Hùng", 6, 1260, 300), listOf(p.getString("ten", ""), p.getInt("gio", 0), p.getInt("nguTu", 0), p.getInt("nguDen", 0)))
        // A successful registration must start GiuNhaService, enqueue exactly one "kiem_tra"
        // unique work and open the battery-optimisation exemption request.
        assertEquals(GiuNhaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("kiem_tra").get().size)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        val mh = manHinh(a)
        assertTrue(mh.contains("đang trông nhà cho Bố Hùng"))
        // The family code is shown split after its third digit, so code 123456 appears as "123
        // 456".
        assertTrue(mh.contains(m.ma.take(3) + " " + m.ma.drop(3)))
        // Minutes from midnight are shown as HH:MM, so 1260 becomes 21:00 and 300 becomes 05:00.
        assertTrue(mh.contains("Báo người nhà nếu quá 6 tiếng không dùng máy, không tính giờ ngủ 21:00–05:00."))
    }

    @Test fun dangKyLoi() {
        val a = mo().get()
        // This is the same text MayChu returns for a blank name; after the server stops, nothing
        // may be saved as registered.
        assertEquals("Chưa nhập tên người dùng máy.", toast { bam(a, "Bắt đầu bảo vệ") })
        tim(a.window.decorView, EditText::class.java)[0].setText("Bố Hùng"); mc.tat()
        assertEquals("Không kết nối được mạng. Thử lại nhé.", toast { bam(a, "Bắt đầu bảo vệ") })
        assertTrue(!QG.daDangKy(a))
    }

    @Test fun moLai() {
        val m = dangKyMay(); mc.lienKet(m.ma)
        val a = mo().get()
        // On opening, the screen must show the relative count from the server's reply.
        cho { manHinh(a).contains("✅ Đã có 1 người nhà nhận tin báo") }
        val active = QG.sp(a).getLong("active", 0)
        // The stored active time must reach the server as both the "dung" beat and, later, the
        // "song" beat.
        assertEquals(active, m.dung)
        cho { m.song == active }

        // With the phones cleared, the server answers "Máy này chưa đăng ký.", and reopening must
        // drop the local registration and show the form again.
        mc.may.clear()
        val b = mo().get()
        cho { manHinh(b).contains("[nút: Bắt đầu bảo vệ]") }
        assertTrue(!QG.daDangKy(b))
    }

    @Test fun guiMa() {
        val m = dangKyMay(); val c = mo()
        fun chia(): String {
            // Clears earlier started activities so that nextStartedActivity is the chooser from
            // this press.
            shadowOf(c.get()).clearNextStartedActivities(); bam(c.get(), "📤 Gửi mã")
            val i = shadowOf(c.get()).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, i.action)
            // The text to share sits inside the intent the chooser wraps, so it is read from
            // EXTRA_INTENT.
            @Suppress("DEPRECATION") return i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        cho { manHinh(c.get()).any { it.contains("tìm bot @QuanGiaBot") } }
        assertTrue(chia().contains("https://t.me/QuanGiaBot?start=${m.ma}"))
        // With an empty bot name the share text falls back to the web page plus the code; pausing
        // and resuming is what brings the new bot value onto the screen.
        mc.bot = ""; c.pause().resume()
        cho { manHinh(c.get()).any { it.contains("tìm bot Quản Gia") } }
        assertTrue(chia().contains("https://shop.example/quangia/\n(Nếu bot hỏi mã thì gửi: ${m.ma})"))
    }

    @Test fun guiThu() {
        val m = dangKyMay(); val a = mo().get()
        // The button's toast follows the "thu" reply: first with nguoiNha at 0, then at 1 after
        // lienKet, then with no connection once the server stops.
        assertEquals("Chưa có người nhà nào liên kết mã.", toast { bam(a, "🔔") })
        mc.lienKet(m.ma)
        assertEquals("Đã gửi tin thử. Người nhà kiểm tra Telegram nhé.", toast { bam(a, "🔔") })
        mc.tat()
        assertEquals("Không kết nối được mạng.", toast { bam(a, "🔔") })
    }

    @Test fun caiDatPin() {
        dangKyMay(); val a = mo().get(); val s = shadowOf(a)
        // The first press must open the exemption request and then a dialog, whose positive button
        // opens the help page's battery section.
        s.clearNextStartedActivities(); bam(a, "🔋")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, s.nextStartedActivity.action)
        bamHop(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://shop.example/quangia/#pin", s.nextStartedActivity.dataString)
        // The second press's exemption request is read and discarded so that the next read is the
        // neutral button's intent, this app's system details page.
        bam(a, "🔋"); s.nextStartedActivity
        bamHop(AlertDialog.BUTTON_NEUTRAL)
        val i = s.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:shop.thaibinh.quangia", i.action to i.dataString)
    }

    @Test fun doiCaiDat() {
        val m = dangKyMay(); val a = mo().get()
        bam(a, "⚙️")
        val ten = tim(hop().window!!.decorView, EditText::class.java)[0]
        val chon = tim(hop().window!!.decorView, Spinner::class.java)
        // dangKyMay's defaults of 12 hours, 1320 and 360 minutes must show as spinner positions 2,
        // 22 and 6.
        assertEquals(listOf("Bố Hùng", 2, 22, 6), listOf(ten.text.toString(), chon[0].selectedItemPosition, chon[1].selectedItemPosition, chon[2].selectedItemPosition))
        ten.setText("Mẹ Lan"); chon[0].setSelection(4); chon[1].setSelection(23); chon[2].setSelection(7)
        bamHop(AlertDialog.BUTTON_POSITIVE)
        cho { manHinh(a).contains("đang trông nhà cho Mẹ Lan") }
        // Positions 4, 23 and 7 must be saved on the server as 24 hours, 1380 and 420 minutes.
        assertEquals(listOf("Mẹ Lan", 24, 1380, 420), listOf(m.ten, m.gio, m.nguTu, m.nguDen))
        assertTrue(manHinh(a).contains("Báo người nhà nếu quá 24 tiếng không dùng máy, không tính giờ ngủ 23:00–07:00."))

        // The dialog is opened again because the earlier one closed on save; with the server
        // stopped, saving must fail with a toast.
        mc.tat(); bam(a, "⚙️")
        assertEquals("Không lưu được, thử lại nhé.", toast { bamHop(AlertDialog.BUTTON_POSITIVE) })
    }

    @Test fun tat() {
        dangKyMay(); val a = mo().get()
        bam(a, "Tắt Quản Gia")
        bamHop(AlertDialog.BUTTON_POSITIVE)
        cho { !QG.daDangKy(a) }
        // Turning off must delete the phone on the server, stop the service, cancel the work and
        // empty every preference key.
        assertTrue(mc.may.isEmpty())
        assertEquals(GiuNhaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(a).getWorkInfosForUniqueWork("kiem_tra").get()[0].state)
        assertTrue(QG.sp(a).all.isEmpty())
        assertTrue(manHinh(a).contains("[nút: Bắt đầu bảo vệ]"))

        // Registers again and stops the server, so the delete call fails and the local
        // registration must stay.
        dangKyMay(); val b = mo().get(); mc.tat()
        bam(b, "Tắt Quản Gia")
        assertEquals("Không tắt được, thử lại nhé.", toast { bamHop(AlertDialog.BUTTON_POSITIVE) })
        assertTrue(QG.daDangKy(b))
    }
}
