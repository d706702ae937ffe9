/*
 * The long-running service that QG.batDauNen starts and the worker restarts. It runs in the
 * foreground with a small notification on QG.KENH_NEN and, while it lives, records phone use
 * through QG.danhDauDung each time the phone is unlocked or the charger is plugged in. Those
 * broadcasts reach only a receiver registered at run time, so the service holds one.
 */
package shop.thaibinh.quangia

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import androidx.core.app.NotificationCompat

// Service nền "trông nhà": nghe mở khoá máy + cắm sạc = đang dùng máy.
class GiuNhaService : Service() {
    private val nghe = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { QG.danhDauDung(c) }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(nghe, IntentFilter(Intent.ACTION_USER_PRESENT).apply { addAction(Intent.ACTION_POWER_CONNECTED) })
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        QG.taoKenh(this)
        startForeground(QG.NOTI_NEN, NotificationCompat.Builder(this, QG.KENH_NEN)
            .setSmallIcon(R.drawable.ic_noti)
            .setContentTitle("Quản Gia đang trông nhà")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build())
        return START_STICKY // bị hệ thống tắt thì xin chạy lại
    }

    override fun onDestroy() { unregisterReceiver(nghe); super.onDestroy() }

    override fun onBind(i: Intent?): IBinder? = null
}
