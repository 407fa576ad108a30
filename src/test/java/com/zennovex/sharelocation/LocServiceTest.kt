/*
 * Drives LocService through Phone against a share server: starting without a share or permission,
 * which fixes get posted, the heartbeat, last-location replies, server answers that stop or keep
 * sharing, destination ETA and arrival, and pausing. Positions are read back as a family member
 * sees them, and posts are counted from the server's request log.
 */
package com.zennovex.sharelocation

import android.app.Notification
import android.location.LocationManager
import io.flutter.plugin.common.MethodCall
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocServiceTest {
    private val phone = Phone()
    private val prefs = LocService.prefs(phone.app)

    @After fun close() = phone.close()

    /**
     * The trailing space anchors the end of the path segment, as in POST
     * /api/dinhvi/share/AB12/pause 200.
     */
    private fun posts(path: String = "pos") = phone.server!!.log.count { it.startsWith("POST") && it.contains("/$path ") }
    private fun seen() = phone.view("AB12", "family")
    private fun notice(id: Int) = phone.notifications.activeNotifications.singleOrNull { it.id == id }?.notification
    private fun text(id: Int) = notice(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun want() = prefs.getBoolean("want", false)

    @Test fun sharingPostsMyLocation() {
        phone.share()
        assertEquals("Sharing your location", notice(LocService.NID)!!.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Waiting for GPS…", text(LocService.NID))
        assertTrue(want())
        phone.wait(5.0)
        // Phone.fix always sets accuracy 5 and sets speed only when given, so this fix shows acc
        // 5.0, spd 0.0 and no hdg.
        phone.fix(10.7769, 106.7009)
        val pos = seen().getJSONObject("pos")
        assertEquals(listOf(10.7769, 106.7009, 5.0, 0.0), listOf("lat", "lon", "acc", "spd").map(pos::getDouble))
        assertFalse(pos.has("hdg"))
        phone.wait(13.0)
        phone.fix(10.7779, 106.7009, 1.5f)
        assertEquals(90.0, seen().getJSONObject("pos").getDouble("hdg"), 0.0)
    }

    @Test fun sharingStopsWithoutShareOrPermission() {
        // Without a stored code and token, and then without location permission, the service stops
        // itself and shows no notice.
        val noShare = Robolectric.buildService(LocService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(noShare).isStoppedBySelf)
        assertNull(shadowOf(noShare).lastForegroundNotification)
        prefs.edit().putString("code", "AB12").putString("token", "s3cret").commit()
        val noPermission = Robolectric.buildService(LocService::class.java).create().startCommand(0, 1).get()
        assertEquals("perm", noPermission.err)
        assertTrue(shadowOf(noPermission).isStoppedBySelf)
        assertNull(notice(LocService.NID))
    }

    @Test fun fixesArePostedByModeGapAndMove() {
        phone.wait(5.0)
        phone.fix(10.0, 106.0)
        val service = phone.share()
        assertEquals(1, posts())
        phone.wait(1.2)
        // 0.0003° of latitude is about 33 m, but it comes only 1.2 s after the first post, so
        // nothing is posted.
        phone.fix(10.0003, 106.0)
        assertEquals(1, posts())
        phone.wait(10.0)
        // About 25 m from the posted 10.0 and 11.2 s after it, so this fix is posted.
        phone.fix(10.000225, 106.0)
        assertEquals(2, posts())
        phone.wait(8.0)
        // About 15 m from the last post, 8 s later: held back, though the service's state takes
        // the new latitude.
        phone.fix(10.000360, 106.0)
        assertEquals(2, posts())
        assertEquals(10.00036, service.state()["lat"])
        // Changing the mode resends at once; then a network fix about 220 m away is posted too.
        phone.call("config", mapOf("mode" to 0))
        assertEquals(3, posts())
        phone.wait(2.0)
        phone.fix(10.002, 106.0, provider = LocationManager.NETWORK_PROVIDER)
        assertEquals(4, posts())
    }

    @Test fun heartbeatResendsTheLastFixWhileRunning() {
        phone.share()
        phone.wait(5.0)
        phone.fix(10.0, 106.0)
        // 55 s with no new fix brings no resend; by 70 s the last fix has been sent again.
        phone.wait(55.0)
        assertEquals(1, posts())
        phone.wait(15.0)
        assertEquals(2, posts())
        phone.call("pause", mapOf("server" to false))
        phone.wait(120.0)
        assertEquals(2, posts())
    }

    @Test fun lastLocationComesFromTheServiceOrTheProvider() {
        phone.launch()
        phone.wait(5.0)
        shadowOf(phone.app).grantPermissions(*Phone.LOCATION)
        // The reply is null before any fix, then the network fix, then the service's GPS fix, and
        // null again once permission is denied.
        assertNull(phone.call("lastLocation").replies.single())
        phone.fix(10.1, 106.1, provider = LocationManager.NETWORK_PROVIDER)
        assertEquals(mapOf("lat" to 10.1, "lon" to 106.1, "acc" to 5.0), phone.call("lastLocation").replies.single())
        phone.share()
        phone.fix(10.2, 106.2)
        assertEquals(mapOf("lat" to 10.2, "lon" to 106.2, "acc" to 5.0), phone.call("lastLocation").replies.single())
        shadowOf(phone.app).denyPermissions(*Phone.LOCATION)
        assertNull(phone.call("lastLocation").replies.single())
    }

    @Test fun serverAnswersSetViewersOrStopSharing() {
        val service = phone.share()
        phone.wait(5.0)
        seen()
        phone.fix(10.0, 106.0)
        assertEquals(listOf(1, ""), listOf(service.viewers, service.err))
        assertTrue(service.lastOk > 0)
        assertEquals("1 watching", text(LocService.NID))

        // A wrong token is answered invalid, which ends sharing and clears want.
        phone.call("config", mapOf("token" to "wrong"))
        assertEquals("invalid", service.err)
        assertFalse(want())
        assertNull(phone.service)

        phone.call("config", mapOf("token" to "s3cret"))
        // This pause is sent to the server, so the next start is answered paused and ends again.
        phone.call("start")
        phone.call("pause")
        phone.call("start")
        assertEquals("paused", phone.events.filterIsInstance<Map<*, *>>().last()["err"])
        assertFalse(want())
        assertNull(phone.service)

        phone.server!!.stop()
        phone.call("start")
        assertEquals("net", phone.service!!.get().err)
        assertEquals("No connection — will retry", text(LocService.NID))
        assertTrue(want())
    }

    @Test fun destinationCarriesEtaUntilArrival() {
        phone.wait(185.0)
        val service = phone.share()
        phone.call("config", mapOf("dest" to "{\"lat\":10.05,\"lon\":106.0,\"name\":\"Home\"}"))
        phone.fix(10.0, 106.0)
        val dest = seen().getJSONObject("dest")
        assertEquals(listOf(10.05, 106.0, "Home"), listOf(dest.getDouble("lat"), dest.getDouble("lon"), dest.getString("name")))
        val route = JSONObject(URL("${phone.server!!.base}/api/dinhvi/route?p=10.0,106.0;10.05,106.0").readText())
        // The ETA is the send time in seconds plus the travel time t that the server's route gives
        // for the same two points.
        assertEquals(service.lastSent / 1000 + route.getJSONArray("routes").getJSONObject(0).getLong("t"), dest.getLong("eta"))
        // The route count rises by one between 175 s and 185 s after the first fix.
        phone.wait(175.0)
        assertEquals(2, phone.server!!.log.count { it.contains("/route ") })
        phone.wait(10.0)
        assertEquals(3, phone.server!!.log.count { it.contains("/route ") })

        // About 44 m short of the destination counts as arrival: the info notice shows, eta drops
        // to 0 and the destination leaves the state and the view.
        phone.fix(10.0496, 106.0)
        assertEquals("Arrived at Home", notice(LocService.NID_INFO)!!.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(listOf(0L, null), listOf(service.eta, service.state()["dest"]))
        assertTrue(seen().isNull("dest"))
        phone.notifications.cancel(LocService.NID_INFO)
        phone.wait(15.0)
        phone.fix(10.0497, 106.0)
        assertNull(notice(LocService.NID_INFO))
    }

    @Test fun pauseStopsSharingFromAppOrNotification() {
        phone.share()
        phone.call("config", mapOf("dest" to "{\"lat\":10.05,\"lon\":106.0}"))
        phone.wait(5.0)
        phone.fix(10.0, 106.0)
        // The post this resend makes is still in flight at the pause, and its reply comes after it.
        phone.messenger.call("sl/native", MethodCall("config", mapOf("mode" to 2)), Phone.Answer())
        // With no server post the pause leaves no /pause line, and it clears want and the stored
        // destination.
        phone.call("pause", mapOf("server" to false))
        assertNull(notice(LocService.NID))
        assertEquals(0, posts("pause"))
        assertFalse(want() || prefs.contains("dest"))
        assertNull(phone.service)

        phone.call("start")
        // The sharing notification's pause action posts one /pause and stops sharing, just as the
        // app's pause does.
        phone.tapPause()
        assertEquals(listOf("POST /api/dinhvi/share/AB12/pause 200"), phone.server!!.log.filter { it.contains("/pause") })
        assertFalse(want())
        assertNull(notice(LocService.NID))
        assertNull(phone.service)

        phone.server!!.stop()
        // share starts a new server, so the single pause counted is in that server's log alone.
        phone.share()
        phone.call("pause")
        assertEquals(1, posts("pause"))
        assertNull(notice(LocService.NID))
        assertNull(phone.service)
    }
}
