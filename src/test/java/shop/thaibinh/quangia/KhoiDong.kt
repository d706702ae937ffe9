/*
 * The start: launches MainActivity under Robolectric against the server's stand-in (stubs/) and
 * prints what the screen shows. Not part of the test run; README gives its command.
 */
package shop.thaibinh.quangia

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.MayChu

@RunWith(RobolectricTestRunner::class)
class KhoiDong {
    @Test fun chay() {
        val mc = MayChu()
        nhaMay(mc)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(manHinh(a.window.decorView).joinToString("\n"))
        mc.tat()
    }

    companion object {
        // Trỏ app vào server thay thế, rồi làm phần việc của máy Android: chạy provider khởi động WorkManager.
        fun nhaMay(mc: MayChu) {
            System.setProperty("quangia.api", mc.diaChi)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "shop.thaibinh.quangia.androidx-startup")
        }

        // Chữ, ô nhập, ô chọn và nút trên màn hình, theo thứ tự hiện.
        fun manHinh(v: View): List<String> = when (v) {
            is EditText -> listOf("[ô nhập: ${v.text.ifEmpty { v.hint }}]")
            is Button -> listOf("[nút: ${v.text}]")
            is TextView -> listOf(v.text.toString())
            is Spinner -> listOf("[chọn: ${v.selectedItem}]")
            is ViewGroup -> (0 until v.childCount).flatMap { manHinh(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
