/*
 * Checks MainActivity's side of the sl/native and sl/events channels as a Dart caller sees them.
 * It covers config storing and clearing settings, state and events following the service,
 * permissions asked only when something is missing, and start needing location permission. It also
 * covers pause without a service, links reaching Dart, and other apps' screens opening only where
 * something handles them.
 */
package com.zennovex.sharelocation

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()
    private val prefs = LocService.prefs(phone.app)

    /**
     * single fails the test unless exactly one reply arrived.
     */
    private fun reply(method: String, args: Map<String, Any?>? = null) = phone.call(method, args).replies.single()

    @After fun close() = phone.close()

    @Test fun configStoresWhatIsGiven() {
        phone.launch()
        reply("config", mapOf("base" to "http://b", "code" to "C1", "token" to "T1", "mode" to 2, "dest" to "{\"lat\":1}"))
        // A config with only a code replaces the code and keeps the other values.
        reply("config", mapOf("code" to "C2"))
        assertEquals(listOf("http://b", "C2", "T1", 2, "{\"lat\":1}"),
            listOf(prefs.getString("base", null), prefs.getString("code", null), prefs.getString("token", null),
                prefs.getInt("mode", 1), prefs.getString("dest", null)))
        // An empty or a null dest removes the stored destination.
        reply("config", mapOf("dest" to ""))
        assertFalse(prefs.contains("dest"))
        reply("config", mapOf("dest" to "{\"lat\":1}"))
        reply("config", mapOf("dest" to null))
        assertFalse(prefs.contains("dest"))
    }

    @Test fun stateAndEventsFollowTheService() {
        phone.launch()
        prefs.edit().putBoolean("want", true).commit()
        assertEquals(mapOf("running" to false, "want" to true), reply("state"))
        assertEquals(true, reply("want"))
        val service = phone.share()
        assertEquals(true, (phone.events.last() as Map<*, *>)["running"])
        assertEquals(service.state(), reply("state"))
        // Once sl/events is cancelled, a new fix adds no events.
        phone.messenger.cancel("sl/events")
        val seen = phone.events.size
        phone.wait(5.0); phone.fix(10.0, 106.0)
        assertEquals(seen, phone.events.size)
    }

    @Test fun permsAsksOnlyForWhatIsMissing() {
        val activity = phone.launch()
        assertEquals("denied", reply("permState"))
        // The request waits for the user, so no reply comes until the permissions are answered.
        val asked = phone.call("perms")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(42, request.requestCode)
        assertEquals(listOf(*Phone.LOCATION, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(asked.replies.isEmpty())
        // After a denied request, with no rationale to show, the state reads blocked and asked is
        // stored; once a rationale would show, it reads denied again.
        phone.answerPermissions(false)
        assertEquals(listOf("blocked"), asked.replies)
        assertTrue(prefs.getBoolean("asked", false))
        shadowOf(phone.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals("denied", reply("permState"))
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With only coarse location granted, a soft request answers coarse without asking again;
        // with everything granted it answers fine, also without a new request.
        assertEquals("coarse", reply("perms", mapOf("soft" to true)))
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        shadowOf(phone.app).grantPermissions(*Phone.LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("fine", reply("perms"))
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test fun startNeedsLocationPermission() {
        phone.launch()
        assertEquals(false, reply("start"))
        assertTrue(phone.changes.none { it == "service started" })
        shadowOf(phone.app).grantPermissions(*Phone.LOCATION)
        assertEquals(true, reply("start"))
        assertTrue(phone.changes.contains("service started"))
    }

    @Test fun pauseWithoutServiceClearsWantAndDest() {
        phone.launch()
        prefs.edit().putBoolean("want", true).putString("dest", "{}").commit()
        // With no service running, pause still answers true and clears want and the stored
        // destination.
        assertEquals(true, reply("pause"))
        assertFalse(prefs.getBoolean("want", true))
        assertFalse(prefs.contains("dest"))
    }

    @Test fun sharedLinksReachDart() {
        phone.launch("https://share.example/s/AB12")
        // The launch link is given once and the second call gets null; a later link arrives as an
        // event instead.
        assertEquals("https://share.example/s/AB12", reply("initialLink"))
        assertNull(reply("initialLink"))
        phone.activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/s/CD34")))
        assertEquals(mapOf("t" to "link", "url" to "https://share.example/s/CD34"), phone.events.last())
    }

    private fun handle(action: String, scheme: String? = null) {
        val pm = shadowOf(phone.app.packageManager)
        val handler = ComponentName("other.app", "other.app.$action.$scheme")
        pm.addActivityIfNotPresent(handler)
        pm.addIntentFilterForActivity(handler, IntentFilter(action).apply {
            // CATEGORY_DEFAULT is needed for an implicit activity start to resolve to this
            // handler.
            addCategory(Intent.CATEGORY_DEFAULT); scheme?.let(::addDataScheme) })
    }

    private fun opened() = shadowOf(phone.app).nextStartedActivity

    @Test fun otherScreensOpenWhereSomethingHandlesThem() {
        phone.launch()
        // Drains the activity the launch started, so each later opened() gives the screen that the
        // call under test started.
        opened()
        // Robolectric then throws on an activity start that nothing resolves, and the calls below
        // answer false in that case.
        shadowOf(phone.app).checkActivities(true)
        handle(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        assertEquals(true, reply("appSettings"))
        assertEquals("package:com.zennovex.sharelocation", opened().dataString)
        // Battery settings fall back to the app's details screen until the battery optimization
        // screen has a handler.
        assertEquals(true, reply("batterySettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)
        handle(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        reply("batterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened().action)

        assertEquals(false, reply("openUrl", mapOf("url" to "https://maps.example/x")))
        assertEquals(false, reply("openUrl"))
        handle(Intent.ACTION_VIEW, "https")
        assertEquals(true, reply("openUrl", mapOf("url" to "https://maps.example/x")))
        assertEquals("https://maps.example/x", opened().dataString)

        val there = mapOf("lat" to 10.5, "lon" to 106.5)
        assertEquals(false, reply("navigate", there))
        handle(Intent.ACTION_VIEW, "geo")
        assertEquals(true, reply("navigate", there))
        // A geo handler gets the point as both location and query; once a google.navigation
        // handler exists, it is used instead.
        assertEquals("geo:10.5,106.5?q=10.5,106.5", opened().dataString)
        handle(Intent.ACTION_VIEW, "google.navigation")
        reply("navigate", there)
        assertEquals("google.navigation:q=10.5,106.5", opened().dataString)

        assertEquals("notImplemented", reply("fly"))
    }
}
