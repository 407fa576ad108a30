/*
 * After a boot or an app update, posts a notice asking the user to tap and resume location
 * sharing, but only if the saved "want" flag is set. Tapping the notice opens MainActivity, and
 * nothing is restarted here.
 */
package com.zennovex.sharelocation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

// App vừa khởi động lại mà đang muốn chia sẻ → báo để người dùng chạm bật lại.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // "want" defaults to false, so with no saved preferences nothing is posted.
        if (!LocService.prefs(ctx).getBoolean("want", false)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26 on, and creating one again with the same id does not
            // duplicate it.
            nm.createNotificationChannel(NotificationChannel(
                LocService.CH_INFO, LocService.tr("Thông báo", "Notices"),
                NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Request code 3 with FLAG_UPDATE_CURRENT makes repeated boots reuse one PendingIntent
        // instead of adding new ones.
        val open = PendingIntent.getActivity(ctx, 3, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(ctx, LocService.CH_INFO) else @Suppress("DEPRECATION") Notification.Builder(ctx)
        // Posting under NID_INFO replaces any earlier notice with that id, and auto-cancel removes
        // it once it is tapped.
        nm.notify(LocService.NID_INFO, b.setSmallIcon(R.drawable.ic_stat_share)
            .setContentTitle(LocService.tr(
                "Chạm để tiếp tục chia sẻ vị trí",
                "Tap to resume sharing your location"))
            .setContentText(LocService.tr(
                "Điện thoại vừa khởi động lại — người thân chưa thấy vị trí mới của bạn.",
                "Your phone restarted — family can't see your new location yet."))
            .setAutoCancel(true).setContentIntent(open).build())
    }
}
