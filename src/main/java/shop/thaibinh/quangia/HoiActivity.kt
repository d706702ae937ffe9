/*
 * Shows a full-screen prompt over the lock screen asking whether the user is all right, plays an
 * alarm sound and waits for a button press. The companion's batHoi posts a high-priority
 * notification whose full-screen intent opens this activity, and tatHoi cancels that same
 * notification by QG.NOTI_HOI. Pressing the button records phone use through QG.danhDauDung with
 * immediate sending, then closes the screen. For a registered device, that call also clears a
 * pending daHoi mark and cancels the notification.
 */
package shop.thaibinh.quangia

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

// Hộp thoại "Có ổn không?" hiện TOÀN MÀN HÌNH khi lâu không thấy dùng máy.
// Bấm "Tôi vẫn ổn" -> tắt.
class HoiActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // API 27 and later use the activity methods; older versions need the window flags to show
        // over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on while the prompt waits, because the screen never closes by itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // An empty or missing name falls back to the generic question below.
        val ten = QG.sp(this).getString("ten", "") ?: ""

        val goc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.parseColor("#9E1B1B"))
        }
        goc.addView(TextView(this).apply { text = "🏠"; textSize = 64f; gravity = Gravity.CENTER })
        goc.addView(TextView(this).apply {
            text = if (ten.isNotBlank()) "$ten có ổn không?" else "Có ổn không?"
            textSize = 32f; setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#FFD36B")); gravity = Gravity.CENTER; setPadding(0, 24, 0, 16)
        })
        goc.addView(TextView(this).apply {
            text = "Lâu rồi Quản Gia không thấy dùng điện thoại.\nBấm nút dưới đây để Quản Gia biết vẫn ổn."
            textSize = 20f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, 0, 0, 48)
        })
        goc.addView(Button(this).apply {
            text = "TÔI VẪN ỔN"; textSize = 30f; setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#6D0F0F")); setBackgroundColor(Color.parseColor("#FFD36B"))
            // Passing true makes danhDauDung report use to the server at once instead of waiting
            // out its 20-minute throttle.
            setPadding(40, 50, 40, 50); setOnClickListener { QG.danhDauDung(this@HoiActivity, true); finish() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(goc)

        // Đổ chuông (tối đa ~3 phút), không tự đóng — chờ người bấm.
        try {
            // If no default alarm sound is set, the default ringtone is used instead. Any failure
            // here is swallowed, so the screen still shows without sound.
            chuong = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            chuong?.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            chuong?.play()
        } catch (_: Exception) {}
        // Stops the sound after 180,000 ms, which is 3 minutes; the screen itself stays open.
        tay.postDelayed({ chuong?.stop() }, 180_000)
    }

    /**
     * Null until onCreate sets it, and it stays null if getting the ringtone fails, so every use
     * goes through a null check.
     */
    private var chuong: Ringtone? = null
    /**
     * Main-thread handler that holds the 3-minute stop; onDestroy removes all of its pending
     * callbacks so the stop cannot run after the activity is gone.
     */
    private val tay = Handler(Looper.getMainLooper())
    override fun onDestroy() { chuong?.stop(); tay.removeCallbacksAndMessages(null); super.onDestroy() }

    companion object {
        // Bật hộp thoại hỏi thăm
        fun batHoi(c: Context) {
            QG.taoKenh(c)
            val vao = Intent(c, HoiActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 7 with FLAG_UPDATE_CURRENT gives one reusable PendingIntent, used both
            // as the full-screen intent and as the tap action.
            val pi = PendingIntent.getActivity(c, 7, vao, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Request code 8 keeps the action's broadcast separate from the activity's
            // PendingIntent.
            val onRoi = PendingIntent.getBroadcast(c, 8, Intent(c, OnRoiReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
            val ten = QG.sp(c).getString("ten", "") ?: ""
            // Built on KENH_HOI, which taoKenh has just made sure exists. Ongoing keeps it from
            // being swiped away, and the alarm category and maximum priority go with the
            // full-screen intent.
            val n = NotificationCompat.Builder(c, QG.KENH_HOI)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle("Quản Gia hỏi thăm: ${if (ten.isNotBlank()) "$ten có" else "Có"} ổn không?")
                .setContentText("Lâu rồi không thấy dùng điện thoại. Bấm \"Tôi vẫn ổn\" để Quản Gia khỏi báo người nhà.")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)   // toàn màn hình như báo động
                .setContentIntent(pi)
                .setAutoCancel(true).setOngoing(true)
                .addAction(0, "TÔI VẪN ỔN", onRoi)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build()
            // A SecurityException, for example when posting notifications is not permitted, is
            // ignored, so in that case no prompt appears at all.
            try { c.getSystemService(NotificationManager::class.java).notify(QG.NOTI_HOI, n) } catch (_: SecurityException) {}
        }

        /**
         * Removes only the prompt notification by its fixed id; it does not close a HoiActivity
         * that is already open.
         */
        fun tatHoi(c: Context) { c.getSystemService(NotificationManager::class.java).cancel(QG.NOTI_HOI) }
    }
}
