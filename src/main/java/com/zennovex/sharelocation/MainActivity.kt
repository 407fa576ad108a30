package com.zennovex.sharelocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

// Cầu Flutter ⇄ Android.
class MainActivity : FlutterActivity() {
    private var sink: EventChannel.EventSink? = null
    private var permRes: MethodChannel.Result? = null
    private var pendingLink: String? = null

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        // Mở máy lần đầu từ tap vào 1 liên kết dùng chung → giữ lại để Flutter hỏi
        // (initialLink), đồng thời phát sự kiện cho app đang chạy (onNewIntent).
        pendingLink = intent?.dataString

        EventChannel(engine.dartExecutor.binaryMessenger, "sl/events").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, events: EventChannel.EventSink) {
                    sink = events
                    // Service events reach Dart only while a listener is attached. Cancel clears
                    // both ends.
                    LocService.listener = { sink?.success(it) }
                }
                override fun onCancel(args: Any?) { sink = null; LocService.listener = null }
            })
        MethodChannel(engine.dartExecutor.binaryMessenger, "sl/native").setMethodCallHandler { c, r ->
            when (c.method) {
                "initialLink" -> { val l = pendingLink; pendingLink = null; r.success(l) }
                "config" -> {
                    val e = LocService.prefs(this).edit()
                    // Only keys that are present are written. Absent keys keep their stored
                    // values.
                    listOf("base", "code", "token").forEach { k -> c.argument<String>(k)?.let { e.putString(k, it) } }
                    c.argument<Int>("mode")?.let { e.putInt("mode", it) }
                    // dest đổi runtime (điểm đến tự tan) — gửi rỗng/null để gỡ.
                    if (c.hasArgument("dest")) {
                        c.argument<String>("dest")?.takeIf { it.isNotEmpty() }?.let { e.putString("dest", it) }
                            ?: e.remove("dest")
                    }
                    // commit, không apply: dịch vụ đọc lại ngay bên dưới.
                    e.commit(); LocService.instance?.reload(); r.success(true)
                }
                // Trạng thái native của dịch vụ.
                "state" -> r.success(LocService.instance?.state()
                    ?: mapOf("running" to false, "want" to LocService.prefs(this).getBoolean("want", false)))
                "pause" -> {
                    val svc = LocService.instance
                    // "server" defaults to true when omitted.
                    if (svc != null) svc.pause(c.argument<Boolean>("server") ?: true)
                    else LocService.prefs(this).edit().putBoolean("want", false).remove("dest").apply()
                    r.success(true)
                }
                "perms" -> {
                    val need = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                    // POST_NOTIFICATIONS is a runtime permission only from API 33.
                    if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS)
                    val miss = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    // "soft": đã có vị trí thì không bật hộp thoại xin quyền, chỉ trả về trạng thái quyền.
                    // Android shows one request at a time: while one is pending, a later call gets
                    // the current state and the earlier one keeps waiting for the dialog.
                    if (miss.isEmpty() || (LocService.hasLoc(this) && c.argument<Boolean>("soft") == true) || permRes != null) {
                        r.success(permState())
                    } else {
                        // Held until onRequestPermissionsResult answers. Request code 42 must
                        // match the check there.
                        permRes = r
                        requestPermissions(miss.toTypedArray(), 42)
                    }
                }
                "start" -> {
                    if (LocService.hasLoc(this)) {
                        val i = Intent(this, LocService::class.java)
                        // startForegroundService is required from API 26 to start a service while
                        // in the background.
                        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i) else startService(i)
                        // Returns false without starting anything when there is no location
                        // permission.
                        r.success(true)
                    } else r.success(false)
                }
                "appSettings" -> {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                    r.success(true)
                }
                "lastLocation" -> lastLocation(r)
                "permState" -> r.success(permState())
                "openUrl" -> {
                    try {
                        // Throws when no app handles the URI or the url is missing, which gives
                        // false.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.argument<String>("url")))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        r.success(true)
                    } catch (e: Exception) { r.success(false) }
                }
                "navigate" -> {
                    val lat = c.argument<Double>("lat"); val lon = c.argument<Double>("lon")
                    val uris = listOf(
                        "google.navigation:q=$lat,$lon",
                        "geo:$lat,$lon?q=$lat,$lon")
                    var ok = false
                    // The first URI that an app accepts wins. google.navigation is tried before
                    // the generic geo: form.
                    for (u in uris) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            ok = true; break
                        } catch (e: Exception) { /* thử uri tiếp */ }
                    }
                    r.success(ok)
                }
                "batterySettings" -> {
                    val i = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    // Falls back to the app details screen when the battery settings screen is
                    // unavailable.
                    try { startActivity(i) } catch (e: Exception) {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")))
                    }
                    r.success(true)
                }
                "want" -> r.success(LocService.prefs(this).getBoolean("want", false))   // đã bật (từ trước) hay chưa
                else -> r.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Forwarded only while Dart is listening.
        intent.dataString?.let { sink?.success(mapOf("t" to "link", "url" to it)) }
    }

    private fun permState(): String = when {
        // Fine is checked first, so having both permissions reports "fine".
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED -> "fine"
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED -> "coarse"
        // Từng xin rồi, không thể hỏi lại mà cũng chưa được → thực sự bị khoá.
        !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
            LocService.prefs(this).getBoolean("asked", false) -> "blocked"
        else -> "denied"
    }

    @SuppressLint("MissingPermission")
    private fun lastLocation(r: MethodChannel.Result) {
        // Null when location permission is missing, when no fix is available, or when the request
        // fails.
        if (!LocService.hasLoc(this)) { r.success(null); return }
        // Dịch vụ đang chạy thì dùng vị trí cuối của nó.
        LocService.instance?.lastLoc?.let {
            r.success(mapOf("lat" to it.latitude, "lon" to it.longitude, "acc" to it.accuracy.toDouble()))
            return
        }
        // Không thì hỏi Play Services một vị trí hiện tại.
        val client = LocationServices.getFusedLocationProviderClient(this)
        // Null cancellation token. The request is not cancelled if the activity goes away.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            .addOnSuccessListener { a ->
                r.success(if (a == null) null else
                    mapOf("lat" to a.latitude, "lon" to a.longitude, "acc" to a.accuracy.toDouble()))
            }
            .addOnFailureListener { r.success(null) }
    }

    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(code, p, res)
        if (code == 42) {
            // Ghi nhận đã từng xin quyền — permState dựa vào đó để nhận "blocked".
            LocService.prefs(this).edit().putBoolean("asked", true).apply()
            // Answers the pending "perms" call once and drops it.
            permRes?.success(permState()); permRes = null
        }
    }
}
