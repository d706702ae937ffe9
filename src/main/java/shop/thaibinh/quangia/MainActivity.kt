/*
 * Builds the app's whole UI in code inside one Activity: onResume shows either the registration
 * screen or the status screen, depending on QG.daDangKy. Each screen is drawn from scratch by
 * replacing the content view through khung. Choices from the screens are packed into a JSONObject,
 * with times as minutes after midnight, and handed to QG.goi together with an action name. Each
 * reply callback runs its work through runOnUiThread and checks the reply's "ok" flag. On success
 * it stores the reply with QG.luuTT and redraws. The preferences from QG.sp hold id, khoa, the
 * "active" time and the settings that the status screen reads back.
 */
package shop.thaibinh.quangia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.work.WorkManager
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : Activity() {
    // Bảng màu
    private val DO = Color.parseColor("#9E1B1B")
    private val KEM = Color.parseColor("#FFF8EC")
    private val CHU = Color.parseColor("#3A1D10")
    private val MO = Color.parseColor("#7A5A45")
    /**
     * Alert thresholds in hours. A spinner position indexes this list, so position 2 maps to 12
     * hours.
     */
    private val GIO_BAO = listOf(6, 8, 12, 16, 24)
    /**
     * Twenty-four labels from "00:00" to "23:00". A selected position times 60 gives the minutes
     * value sent as nguTu or nguDen; for example, position 22 gives 1320.
     */
    private val GIO = (0..23).map { "%02d:00".format(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QG.taoKenh(this)
        // The runtime notification permission exists only from API 33, so older versions skip the
        // request. It is also skipped when the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onResume() {
        super.onResume()
        // The check runs on every resume, not only on create, so the right screen appears after
        // returning from settings or after the data is cleared.
        if (QG.daDangKy(this)) {
            QG.danhDauDung(this, true) // vừa mở app = đang dùng máy
            QG.batDauNen(this)
            // Draws the status screen from stored values at once. It is drawn again if the server
            // reply below succeeds.
            veTrangChinh()
            // Sends the stored last-use time under "luc". If "active" was never saved, it sends 0.
            QG.goi("nhip", QG.khoa(this).put("loai", "song")
                .put("luc", QG.sp(this).getLong("active", 0))) { r ->
                runOnUiThread {
                    if (r?.optBoolean("ok") == true) { QG.luuTT(this, r); veTrangChinh() }
                    // Server báo chưa đăng ký: xoá dữ liệu trên máy, cho đăng ký lại.
                    else if (r?.optString("x")?.contains("chưa đăng ký") == true) {
                        QG.sp(this).edit().clear().apply(); veDangKy()
                    }
                }
            }
        } else veDangKy()
    }

    /**
     * Every call swaps in a new ScrollView with one vertical LinearLayout, so whatever screen was
     * shown before is discarded. Callers add their views to the returned layout.
     */
    private fun khung(): LinearLayout {
        val sv = ScrollView(this); sv.setBackgroundColor(KEM)
        val l = LinearLayout(this); l.orientation = LinearLayout.VERTICAL
        l.setPadding(dp(20), dp(24), dp(20), dp(32)); sv.addView(l)
        setContentView(sv); return l
    }
    /**
     * Converts dp to pixels and truncates the result; for example, 20 dp at density 2.75 gives 55
     * px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Returns the added TextView so callers can change its padding afterwards. Note that
     * setPadding replaces the bottom padding set from duoi.
     */
    private fun chu(l: LinearLayout, t: String, co: Float = 17f, dam: Boolean = false,
                    mau: Int = CHU, giua: Boolean = false, duoi: Int = 8) =
        TextView(this).apply { text = t; textSize = co; setTextColor(mau)
            if (dam) setTypeface(null, Typeface.BOLD)
            if (giua) gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(duoi)); l.addView(this) }

    /**
     * Adds a full-width button with a 10 dp top margin. Setting chinh selects the filled red style
     * with white text.
     */
    private fun nut(l: LinearLayout, t: String, chinh: Boolean = false, bam: () -> Unit) =
        Button(this).apply {
            text = t; textSize = 18f; isAllCaps = false
            setTextColor(if (chinh) Color.WHITE else CHU)
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat()
                setColor(if (chinh) DO else Color.parseColor("#F1E2D2")) }
            setPadding(dp(12), dp(14), dp(12), dp(14))
            setOnClickListener { bam() }
            l.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(10) })
        }

    /**
     * Adds a rounded card inside l and returns it, so the caller's text goes into the card. nen
     * goes through Color.parseColor, so it must be a colour string that parser accepts.
     */
    private fun hop(l: LinearLayout, nen: String = "#FFFFFF") = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply { cornerRadius = dp(16).toFloat()
            setColor(Color.parseColor(nen)); setStroke(dp(1), Color.parseColor("#E9CFB3")) }
        l.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(12) })
    }

    /**
     * Adds a spinner of fixed 52 dp height. The chon argument is the starting index into ds.
     */
    private fun chon(l: LinearLayout, ds: List<String>, chon: Int) =
        Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity,
            android.R.layout.simple_spinner_dropdown_item, ds); setSelection(chon)
            l.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))) }

    // ---------- Màn đăng ký lần đầu ----------
    private fun veDangKy() {
        val l = khung()
        chu(l, "🏠", 56f, giua = true, duoi = 0)
        chu(l, "Quản Gia", 30f, true, DO, true, 2)
        chu(l, "Lưới an toàn cho người ở một mình", 16f, mau = MO, giua = true, duoi = 16)
        chu(l, "Cài app này trên điện thoại của bố mẹ (hoặc người thân ở một mình). Người dùng cứ dùng máy bình thường, không phải bấm gì. Nếu quá lâu không thấy dùng máy, Quản Gia sẽ đổ chuông hỏi \"Có ổn không?\". Không ai trả lời thì Quản Gia nhắn Telegram cho con cháu.", 15.5f, mau = MO, duoi = 8)

        val h = hop(l)
        chu(h, "Tên người dùng máy này", 15f, true, duoi = 4)
        val ten = EditText(this).apply { hint = "Ví dụ: Bố Hùng, Mẹ Lan, Bà nội"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            textSize = 18f
        }.also { h.addView(it) }
        chu(h, "Báo người nhà nếu không thấy dùng máy quá", 15f, true, duoi = 0).apply { setPadding(0, dp(14), 0, 0) }
        // Index 2 preselects 12 hours.
        val gio = chon(h, GIO_BAO.map { "$it tiếng (không tính giờ ngủ)" }, 2)
        chu(h, "Giờ đi ngủ", 15f, true, duoi = 0).apply { setPadding(0, dp(14), 0, 0) }
        // Index 22 preselects a 22:00 bedtime, and index 6 on the next spinner preselects 06:00
        // for waking.
        val ngu = chon(h, GIO, 22)
        chu(h, "Giờ thức dậy", 15f, true, duoi = 0).apply { setPadding(0, dp(10), 0, 0) }
        val day = chon(h, GIO, 6)

        chu(l, "Chỉ ghi nhận lúc máy được mở khoá hoặc cắm sạc. Không đọc tin nhắn, ảnh, vị trí hay bất cứ thứ gì khác trên máy.", 13.5f, mau = MO, duoi = 8).setPadding(0, dp(12), 0, 0)

        nut(l, "Bắt đầu bảo vệ", chinh = true) {
            // Spinner positions become payload values. The hours come from GIO_BAO, and the times
            // are position times 60; for example, 23:00 and 07:00 give nguTu 1380 and nguDen 420.
            val dl = JSONObject().put("ten", ten.text.toString().trim())
                .put("gio", GIO_BAO[gio.selectedItemPosition])
                .put("nguTu", ngu.selectedItemPosition * 60)
                .put("nguDen", day.selectedItemPosition * 60)
            Toast.makeText(this, "Đang kết nối…", Toast.LENGTH_SHORT).show()
            QG.goi("dangky", dl) { r ->
                runOnUiThread {
                    if (r?.optBoolean("ok") == true) {
                        // Seeds "active" with the current time, so the status screen and later
                        // "nhip" calls have a last-use time from the moment of registration.
                        QG.sp(this).edit().putString("id", r.getString("id"))
                            .putString("khoa", r.getString("khoa"))
                            .putLong("active", System.currentTimeMillis()).apply()
                        // luuTT runs before veTrangChinh, so the new status screen reads the
                        // values just returned.
                        QG.luuTT(this, r); QG.batDauNen(this); xinBoQuaPin(); veTrangChinh()
                    } else Toast.makeText(this, r?.optString("x")?.ifBlank { null }
                        ?: "Không kết nối được mạng. Thử lại nhé.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ---------- Cứu cánh: xin bỏ qua chế độ tiết kiệm pin ----------
    private fun xinBoQuaPin() {
        val pm = getSystemService(android.os.PowerManager::class.java)
        // The system exemption request is launched only while the app is still subject to battery
        // optimization.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // Nếu màn hệ thống không mở được thì bỏ qua.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
        }
    }

    // ---------- Màn trạng thái sau khi đăng ký ----------
    private fun veTrangChinh() {
        // Reads what registration and luuTT stored. A missing string becomes "", and a missing
        // relative count becomes 0.
        val p = QG.sp(this); val l = khung()
        val ten = p.getString("ten", "") ?: ""
        val ma = p.getString("ma", "") ?: ""
        val bot = p.getString("bot", "") ?: ""
        val nha = p.getInt("nguoiNha", 0)

        chu(l, "🏠 Quản Gia", 28f, true, DO, true, 2)
        chu(l, "đang trông nhà cho $ten", 16f, mau = MO, giua = true, duoi = 4)

        val pin = getSystemService(android.os.PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)
        // The card is green only when at least one relative is linked and the battery exemption is
        // granted; otherwise it is orange.
        val h1 = hop(l, if (nha > 0 && pin) "#E8F5E9" else "#FFF3E0")
        chu(h1, if (nha > 0) "✅ Đã có $nha người nhà nhận tin báo"
            else "⚠️ Chưa có người nhà nào nhận tin báo", 16.5f, true, duoi = 4)
        if (!pin) chu(h1, "⚠️ Chưa tắt chế độ tiết kiệm pin cho Quản Gia — máy có thể tự tắt app. Bấm \"Cài đặt pin\" bên dưới.", 14.5f, mau = Color.parseColor("#B3261E"), duoi = 0)

        val h2 = hop(l)
        chu(h2, "MÃ NGƯỜI NHÀ", 14f, true, MO, true, 0)
        // Splits the code into groups of three, so "123456" shows as "123 456".
        chu(h2, ma.chunked(3).joinToString(" "), 42f, true, DO, true, 4)
        chu(h2, "Con cháu mở Telegram, tìm bot${if (bot.isNotBlank()) " @$bot" else " Quản Gia"} rồi gửi mã này để nhận tin báo.", 14.5f, mau = MO, giua = true, duoi = 0)
        nut(l, "📤 Gửi mã cho con cháu (Zalo, Messenger…)", chinh = true) {
            // With a bot name, the link opens that Telegram bot with the code as its start
            // parameter. Without one, it falls back to the web page and relies on the code in the
            // message.
            val deep = if (bot.isNotBlank()) "https://t.me/$bot?start=$ma"
                       else "https://shop.example/quangia/"
            val noi = "Bố/mẹ đã cài Quản Gia. Con bấm link này để mở Telegram và nhận tin báo khi bố/mẹ lâu không dùng điện thoại:\n$deep\n(Nếu bot hỏi mã thì gửi: $ma)"
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, noi), "Gửi mã cho người nhà"))
        }

        val h3 = hop(l)
        // Always formats in Vietnam time, whatever the device's time zone. With no stored "active"
        // value, it shows the current time.
        chu(h3, "Lần dùng máy gần nhất: " + SimpleDateFormat("HH:mm dd/MM", Locale("vi")).apply {
            timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
        }.format(Date(p.getLong("active", System.currentTimeMillis()))), 15f, duoi = 4)
        // The fallbacks of 12 hours, 1320 and 360 minutes (22:00 and 06:00) match the registration
        // defaults.
        chu(h3, "Báo người nhà nếu quá ${p.getInt("gio", 12)} tiếng không dùng máy, không tính giờ ngủ ${QG.gioPhut(p.getInt("nguTu", 1320))}–${QG.gioPhut(p.getInt("nguDen", 360))}.", 15f, mau = MO, duoi = 0)

        // An ok reply still separates two cases: sent to linked relatives, or no relative linked
        // to the code yet.
        nut(l, "🔔 Gửi tin thử cho người nhà") { QG.goi("thu", QG.khoa(this)) { r ->
            runOnUiThread { Toast.makeText(this, if (r?.optBoolean("ok") == true)
                if (r.optInt("nguoiNha") > 0) "Đã gửi tin thử. Người nhà kiểm tra Telegram nhé." else "Chưa có người nhà nào liên kết mã."
                else "Không kết nối được mạng.", Toast.LENGTH_LONG).show() } } }
        // Asks for the system exemption first, then shows the manual per-brand steps.
        nut(l, "🔋 Cài đặt pin (để Quản Gia không bị tắt)") { xinBoQuaPin(); huongDanPin() }
        nut(l, "⚙️ Đổi tên, số giờ, giờ ngủ") { doiCaiDat() }
        nut(l, "Tắt Quản Gia trên máy này") { AlertDialog.Builder(this)
            .setTitle("Tắt Quản Gia?").setMessage("Người nhà sẽ không còn nhận tin báo nữa.")
            .setPositiveButton("Tắt") { _, _ -> QG.goi("xoa", QG.khoa(this)) { r -> runOnUiThread {
                // The phone is cleared only once the server has removed it, so relatives get no
                // false alerts; otherwise the user can try again.
                if (r?.optBoolean("ok") != true) {
                    Toast.makeText(this, "Không tắt được, thử lại nhé.", Toast.LENGTH_LONG).show(); return@runOnUiThread }
                // Runs only after the server confirmed removal. It stops GiuNhaService, cancels
                // all of this app's WorkManager work, and then clears the stored data.
                stopService(Intent(this, GiuNhaService::class.java))
                WorkManager.getInstance(this).cancelAllWork()
                QG.sp(this).edit().clear().apply(); veDangKy() } } }
            .setNegativeButton("Thôi", null).show() }
        chu(l, "Quản Gia – Góc Nhỏ · shop.example/quangia", 12.5f, mau = MO, giua = true, duoi = 8).setPadding(0, dp(18), 0, 0)
    }

    // ---------- Cứu cánh pin ----------
    private fun huongDanPin() {
        AlertDialog.Builder(this).setTitle("Giữ Quản Gia luôn chạy")
            .setMessage("Nhiều máy (Xiaomi, Oppo, Vivo, Realme, Samsung) hay tự tắt app chạy nền. Hãy:\n\n1. Cho phép Quản Gia \"Không hạn chế\" / \"Không tối ưu\" pin.\n2. Bật \"Tự khởi động\" (Xiaomi, Oppo, Vivo).\n3. Mở danh sách app gần đây, khoá Quản Gia lại (biểu tượng ổ khoá).\n\nXem hướng dẫn có hình theo từng hãng máy?")
            .setPositiveButton("Xem hướng dẫn") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://shop.example/quangia/#pin"))) }
            .setNeutralButton("Mở cài đặt app") { _, _ -> startActivity(Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"))) }
            .setNegativeButton("Đóng", null).show()
    }

    // ---------- Đổi cài đặt ----------
    private fun doiCaiDat() {
        // Builds the settings dialog from the current stored values and sends changes under the
        // "caidat" action.
        val p = QG.sp(this); val l = LinearLayout(this); l.orientation = LinearLayout.VERTICAL
        l.setPadding(dp(20), dp(8), dp(20), 0)
        val ten = EditText(this).apply { setText(p.getString("ten", "")); textSize = 18f }
        l.addView(ten)
        val gio = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity,
            android.R.layout.simple_spinner_dropdown_item, GIO_BAO.map { "Báo sau $it tiếng" })
            // indexOf returns -1 when the stored hours are not in GIO_BAO. coerceAtLeast(0) then
            // falls back to the first entry, 6 hours.
            setSelection(GIO_BAO.indexOf(p.getInt("gio", 12)).coerceAtLeast(0)) }
        l.addView(gio)
        val ngu = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity,
            android.R.layout.simple_spinner_dropdown_item, GIO.map { "Ngủ lúc $it" })
            // Stored minutes divided by 60 give the spinner position, so 1320 becomes 22. Integer
            // division drops any leftover minutes.
            setSelection(p.getInt("nguTu", 1320) / 60) }
        l.addView(ngu)
        val day = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity,
            android.R.layout.simple_spinner_dropdown_item, GIO.map { "Dậy lúc $it" })
            setSelection(p.getInt("nguDen", 360) / 60) }
        l.addView(day)
        // Nothing is saved locally from the dialog itself. Stored settings change only through
        // luuTT with a successful server reply; any failure just shows a toast.
        AlertDialog.Builder(this).setTitle("Cài đặt").setView(l)
            .setPositiveButton("Lưu") { _, _ ->
                QG.goi("caidat", QG.khoa(this).put("ten", ten.text.toString().trim())
                    .put("gio", GIO_BAO[gio.selectedItemPosition])
                    .put("nguTu", ngu.selectedItemPosition * 60)
                    .put("nguDen", day.selectedItemPosition * 60)) { r ->
                    runOnUiThread { if (r?.optBoolean("ok") == true) { QG.luuTT(this, r); veTrangChinh() }
                        else Toast.makeText(this, "Không lưu được, thử lại nhé.", Toast.LENGTH_LONG).show() } } }
            .setNegativeButton("Thôi", null).show()
    }
}
