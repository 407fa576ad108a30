package com.zennovex.sharelocation

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import server.ShareServer

/**
 * The program's start here: the phone (Android under Robolectric, its GPS, clock, notifications
 * and the user's taps) and the Dart side of MainActivity's two channels, and no more. walk runs
 * the steps of a calls file (`mvn -q test -Dtest=Phone`, or `-Dcalls=FILE`) and prints what
 * changes on the phone after each; the tests drive the same phone.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    /** What a channel call was answered with, in order. */
    class Answer : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error $errorCode" }
        override fun notImplemented() { replies += "notImplemented" }
    }

    val app = RuntimeEnvironment.getApplication()!!
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val location = shadowOf(app.getSystemService(LocationManager::class.java))
    var server: ShareServer? = null
    var activity: ActivityController<MainActivity>? = null
    var service: ServiceController<LocService>? = null
    private var starts = 0
    /** What changed since the last step: events, activities and the service. */
    val changes = mutableListOf<String>()
    val events = mutableListOf<Any?>()
    private var shown = mapOf<Int, String>()
    /** The Dart end of the running activity's channels. */
    val messenger get() = activity!!.get().flutterEngine!!.dartExecutor.binaryMessenger

    fun startServer(code: String, token: String) = ShareServer(mapOf(code to token)).also { server = it }

    fun launch(url: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).setData(url?.let(Uri::parse))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller
        messenger.listen("sl/events") { events += it; changes += "event $it" }
        return controller.get()
    }

    /** Sharing switched on from the app, as the user does, against a new share server. */
    fun share(code: String = "AB12", token: String = "s3cret"): LocService {
        val base = startServer(code, token).base
        shadowOf(app).grantPermissions(*LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        if (activity == null) launch()
        call("config", mapOf("base" to base, "code" to code, "token" to token))
        call("start")
        return service!!.get()
    }

    fun call(method: String, args: Map<String, Any?>? = null) = Answer().also {
        messenger.call("sl/native", MethodCall(method, args), it)
        settle()
    }

    /** The user answers the pending permission request, and Android reports it to MainActivity. */
    fun answerPermissions(granted: Boolean) {
        val names = shadowOf(activity!!.get()).lastRequestedPermission.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity!!.get()).receiveResult(app.packageManager.buildRequestPermissionsIntent(names),
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        settle()
    }

    fun fix(lat: Double, lon: Double, speed: Float? = null, provider: String = LocationManager.GPS_PROVIDER) {
        location.simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speed?.let { this.speed = it; bearing = 90f }
        })
        settle()
    }

    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 1000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle(); left -= step
        }
    }

    /** Runs the service's pending posts and the main looper; starts and stops the service as Android. */
    fun settle() {
        repeat(3) {
            service?.get()?.let { (IO.get(it) as ExecutorService).submit {}.get() }
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            if (started != null) {
                if (service == null) { service = Robolectric.buildService(LocService::class.java, started).create(); changes += "service started" }
                service!!.withIntent(started).startCommand(0, ++starts)
            } else if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service!!.destroy(); service = null; changes += "service stopped"
            }
        }
    }

    /** NAME opens the share on the server, as a family member's page does. */
    fun view(code: String, name: String) = JSONObject(URL("${server!!.base}/api/dinhvi/share/$code?v=$name").readText())

    fun tapPause() {
        notifications.activeNotifications.single { it.id == LocService.NID }.notification.actions[0].actionIntent.send()
        settle()
    }

    fun boot() {
        service?.destroy(); service = null
        notifications.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
    }

    /** Notifications posted or removed, activities started, events and the service since the last call. */
    fun report(): List<String> {
        val now = notifications.activeNotifications.associate { n ->
            n.id to "${n.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        val lines = changes.toList() +
            generateSequence { shadowOf(app).nextStartedActivity }.map { "activity started $it" } +
            (shown.keys - now.keys).map { "notification $it removed" } +
            now.filter { shown[it.key] != it.value }.map { "notification ${it.key} posted: ${it.value}" }
        shown = now; changes.clear()
        return lines
    }

    companion object {
        val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        /** The service's single posting thread, flushed to wait for its posts. */
        private val IO = LocService::class.java.getDeclaredField("io").apply { isAccessible = true }
    }

    /** The process ends: its server, service and the app's statics go with it. */
    @After fun close() {
        server?.stop(); service?.destroy()
        LocService.instance = null; LocService.listener = null
    }

    @Test fun walk() {
        var base = ""
        var code = ""
        val waiting = mutableListOf<Pair<String, Answer>>()
        for (line in File(System.getProperty("calls") ?: "example/share.txt").readLines()) {
            val step = line.substringBefore("#").trim().replace("\$BASE", base)
            if (step.isEmpty()) continue
            println("> $step")
            val (word, rest) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val args = rest.split(" ")
            when (word) {
                "server" -> { code = args[0]; base = startServer(code, args[1]).base }
                "launch" -> launch(rest.ifEmpty { null })
                "grant", "deny" -> answerPermissions(word == "grant")
                "fix" -> fix(args[0].toDouble(), args[1].toDouble(), args.getOrNull(2)?.toFloat())
                "wait" -> wait(args[0].toDouble())
                "view" -> println("  ${args[0]} sees ${view(code, args[0])}")
                "link" -> { activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest))); settle() }
                "tap" -> tapPause()
                "boot" -> boot()
                else -> {
                    val json = if (rest.isEmpty()) null else JSONObject(rest)
                    val map = json?.keys()?.asSequence()?.associateWith { json.get(it).takeIf { v -> v != JSONObject.NULL } }
                    waiting += word to call(word, map)
                }
            }
            waiting.removeAll { (word, answer) ->
                answer.replies.isNotEmpty().also { if (it) println("$word -> ${answer.replies.joinToString()}") }
            }
            report().forEach { println("  $it") }
        }
    }
}
