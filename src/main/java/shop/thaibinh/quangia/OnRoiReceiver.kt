/*
 * Receives the "TÔI VẪN ỔN" action of the prompt notification that HoiActivity.batHoi posts, and
 * records phone use at once, as the prompt screen's button does.
 */
package shop.thaibinh.quangia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnRoiReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) { QG.danhDauDung(c, true) }
}
