/*
 * Checks that the boot receiver posts a reminder to resume sharing after boot or an app update
 * only when the stored want flag is on, and that the reminder sits on the info channel and opens
 * MainActivity.
 */
package com.zennovex.sharelocation

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)

    private fun send(action: String) {
        // Sent to the app's own package, then the main looper is idled so the receiver has run
        // before any assertion.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun bootRemindsToResumeSharingWhenItWasOn() {
        send(Intent.ACTION_BOOT_COMPLETED)
        assertNull(notifications.getNotification(LocService.NID_INFO))
        // commit writes at once, so the receiver called next reads want as true.
        LocService.prefs(app).edit().putBoolean("want", true).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(notifications.getNotification(LocService.NID_INFO))

        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Clearing first makes each action show its own reminder rather than the one left by
            // the previous pass.
            manager.cancelAll()
            send(action)
            val notice = notifications.getNotification(LocService.NID_INFO)
            assertEquals("Tap to resume sharing your location", shadowOf(notice).contentTitle)
            assertEquals(LocService.CH_INFO, notice.channelId)
            assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        }
    }
}
