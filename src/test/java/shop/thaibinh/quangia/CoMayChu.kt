/*
 * What the tests share: the server's stand-in on a loopback port, WorkManager started by its
 * startup provider as the host does (afresh for each test's new application), a wait for the
 * app's background calls, and ways to read and press what a screen shows.
 */
package shop.thaibinh.quangia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MayChu

@RunWith(RobolectricTestRunner::class)
abstract class CoMayChu {
    val app get() = RuntimeEnvironment.getApplication()
    val mc = MayChu()

    @Before fun batDau() {
        // Mỗi test là một ứng dụng mới: quên WorkManager và androidx.startup của ứng dụng trước.
        for ((lop, f) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance"))
            lop.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        KhoiDong.nhaMay(mc)
    }

    @After fun ketThuc() = mc.tat()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun cho(dk: () -> Boolean) {
        val het = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (dk()) return
            check(System.currentTimeMillis() < het) { "hết giờ chờ" }
            Thread.sleep(20)
        }
    }

    // Đăng ký máy thẳng với server, lưu như màn đăng ký lưu.
    fun dangKyMay(gio: Int = 12, tu: Int = 1320, den: Int = 360): MayChu.May {
        val r = QG.goiNgay("dangky", JSONObject().put("ten", "Bố Hùng").put("gio", gio).put("nguTu", tu).put("nguDen", den))!!
        QG.sp(app).edit().putString("id", r.getString("id")).putString("khoa", r.getString("khoa")).apply()
        QG.luuTT(app, r)
        return mc.may.getValue(r.getString("id"))
    }

    fun manHinh(a: Activity) = KhoiDong.manHinh(a.window.decorView)

    fun <T : View> tim(v: View, loai: Class<T>): List<T> = listOfNotNull(loai.takeIf { it.isInstance(v) }?.cast(v)) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { tim(v.getChildAt(it), loai) } else emptyList()

    fun bam(a: Activity, chu: String) = tim(a.window.decorView, Button::class.java).first { it.text.startsWith(chu) }.performClick()
}
