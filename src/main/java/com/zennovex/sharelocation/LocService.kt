/*
 * Runs a foreground service that receives fused location fixes and posts them as JSON to a server,
 * using a share code and token kept in shared preferences. Fixes enter through onLoc, which
 * filters them by the current mode's time gap and move distance. It then hands them to send, which
 * builds the body and posts it on a single background thread, and handles the reply back on the
 * main thread. A 15-second heartbeat resends the last fix when nothing has gone out for about a
 * minute. Each post may also carry a destination, which is checked on the device for arrival and
 * given a server-computed ETA. All state lives in fields and reaches a static listener through
 * emit, and stopAll tears down updates, the heartbeat and the foreground notification together.
 */
package com.zennovex.sharelocation

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class LocService : Service() {
  companion object {
    const val CH_RUN = "sharing"
    const val CH_INFO = "info"
    /**
     * The ongoing notification is redrawn in place under NID, while info notices use NID_INFO so
     * they never replace it.
     */
    const val NID = 7
    const val NID_INFO = 8
    const val HEARTBEAT = 60_000L
    // Khoảng cách tối thiểu giữa 2 lần gửi vị trí (ms), trừ khi đã đi xa hơn ngưỡng MOVE.
    // Mỗi chế độ có mức riêng.
    val GAP = longArrayOf(55_000, 12_000, 4_000)
    /**
     * GAP, MOVE and INTERVAL are indexed by mode (0..2, coerced on read). In mode 1, a fix 10 s
     * after the last send that is 15 m away is held back, while one 25 m away is sent.
     */
    val MOVE = floatArrayOf(60f, 20f, 8f)            // gửi NGAY nếu đi xa hơn ngưỡng này
    val INTERVAL = longArrayOf(60_000, 15_000, 5_000)// chu kỳ yêu cầu vị trí cho GPS
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service. listener
     * always receives snapshots on the main thread via emit.
     */
    var instance: LocService? = null
    var listener: ((Map<String, Any?>) -> Unit)? = null

    fun prefs(c: Context) = c.getSharedPreferences("sl", 0)
    fun hasLoc(c: Context): Boolean =
      c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    fun vi() = Locale.getDefault().language == "vi"
    /**
     * The language is checked at each call, so text follows the current default locale.
     */
    fun tr(v: String, e: String) = if (vi()) v else e
  }

  private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
  /**
   * A single thread means posts and ETA queries run one at a time, in submission order.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  var running = false
  var lastLoc: Location? = null
  /**
   * Updated only on a 200 reply; lastSent is stamped before the post even starts.
   */
  var lastOk = 0L        // mốc gửi thành công gần nhất
  var lastSent = 0L      // mốc gửi gần nhất
  /**
   * The fix last handed to send; onLoc measures movement from it.
   */
  private var sentLoc: Location? = null
  var viewers = 0
  /**
   * Holds "", "net", "perm", "invalid" or "paused"; build and stopAll branch on it.
   */
  var err = ""
  private var mode = 1

  private val cb = object : LocationCallback() {
    // Only the newest fix of a batch is used.
    override fun onLocationResult(r: LocationResult) { r.lastLocation?.let { onLoc(it) } }
  }

  private fun build(): Notification {
    val open = PendingIntent.getActivity(this, 0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Request codes 0, 1 and 2 keep the open, pause and info PendingIntents distinct, so
    // FLAG_UPDATE_CURRENT never merges them.
    val pause = PendingIntent.getService(this, 1,
      Intent(this, LocService::class.java).setAction("pause"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // The first matching case wins: a missing fix beats a network error, which beats the viewer
    // count.
    val body = when {
      // Chưa có vị trí thì báo đang chờ GPS
      lastLoc == null -> tr("Đang chờ tín hiệu GPS…", "Waiting for GPS…")
      err == "net" -> tr("Mất mạng — sẽ gửi lại khi có mạng", "No connection — will retry")
      viewers > 0 -> tr("$viewers người đang xem", "$viewers watching")
      else -> tr("Người thân mở mã QR là thấy bạn", "Family can see you via your QR code")
    }
    val b = if (Build.VERSION.SDK_INT >= 26)
      Notification.Builder(this, CH_RUN) else @Suppress("DEPRECATION") Notification.Builder(this)
    b.setSmallIcon(R.drawable.ic_stat_share)
      .setContentTitle(tr("Đang chia sẻ vị trí", "Sharing your location"))
      .setContentText(body)
      .setOngoing(true).setContentIntent(open).setOnlyAlertOnce(true)
      .addAction(Notification.Action.Builder(null, tr("Tạm dừng", "Pause"), pause).build())
    if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    return b.build()
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    val nm = getSystemService(NotificationManager::class.java)
    // Channels exist only from API 26. The sharing channel is low importance, so redraws stay
    // silent.
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(NotificationChannel(CH_RUN, tr("Đang chia sẻ vị trí", "Sharing location"),
        NotificationManager.IMPORTANCE_LOW))
      nm.createNotificationChannel(NotificationChannel(CH_INFO, tr("Thông báo", "Notices"),
        NotificationManager.IMPORTANCE_DEFAULT))
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's Pause action lands here and also tells the server.
    if (intent?.action == "pause") { pause(true); return START_NOT_STICKY }
    val p = prefs(this)
    val code = p.getString("code", "") ?: ""
    // Without both code and token there is nothing to post to, so the service ends before going
    // foreground.
    if (code.isEmpty() || (p.getString("token", "") ?: "").isEmpty()) {
      stopSelf(); return START_NOT_STICKY
    }
    mode = p.getInt("mode", 1).coerceIn(0, 2)
    // Vào foreground ngay; không được thì báo cho người dùng và dừng.
    try {
      // From API 29 a location service must declare the location foreground type.
      if (Build.VERSION.SDK_INT >= 29)
        startForeground(NID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      else startForeground(NID, build())
    } catch (e: Exception) {
      // Không vào foreground được — báo rõ để người dùng biết và mở lại tay được.
      info(tr("Chạm để tiếp tục chia sẻ vị trí", "Tap to resume sharing your location"),
        tr("Điện thoại đã dừng việc gửi vị trí.", "Your phone stopped sending location."))
      stopSelf(); return START_NOT_STICKY
    }
    // Permission is checked after startForeground, so the notification is removed again on this
    // path.
    if (!hasLoc(this)) {
      err = "perm"; emit()
      stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
    }
    // "want" stays true until pause or a hard error clears it.
    p.edit().putBoolean("want", true).apply()
    request(); running = true; err = ""
    // Removing first stops repeated start commands from stacking several heartbeats.
    main.removeCallbacks(beat); main.postDelayed(beat, 15_000)
    // On a repeat start the known fix is resent at once, subject to send's 1.6 s floor.
    lastLoc?.let { send(it) }
    emit()
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    main.removeCallbacks(beat)
    // Errors from removing updates are ignored so teardown always finishes.
    try { fused.removeLocationUpdates(cb) } catch (e: Exception) {}
    if (instance == this) instance = null
    emit()
    // Posts already queued, such as a pause, still go out before the thread ends.
    io.shutdown()
    super.onDestroy()
  }

  fun pause(server: Boolean) {
    val p = prefs(this)
    // Also drops any destination, so a later start begins without one.
    p.edit().putBoolean("want", false).remove("dest").apply()
    if (server) {
      val base = p.getString("base", "https://share.example")!!
      val code = p.getString("code", "")!!
      val tok = p.getString("token", "")!!
      // The server call is skipped when no code is stored, but local stopping still happens.
      if (code.isNotEmpty()) io.execute {
        http("$base/api/dinhvi/share/$code/pause", JSONObject().put("token", tok).put("paused", true))
      }
    }
    // Clearing err keeps stopAll on its soft path; "want" was already cleared above.
    err = ""
    stopAll()
  }

  // Đọc lại cài đặt; đổi chế độ thì yêu cầu vị trí lại ngay.
  fun reload() {
    val m = prefs(this).getInt("mode", 1).coerceIn(0, 2)
    if (m != mode) { mode = m; if (running) request() }
    // Zeroing etaAt lets the next send ask for an ETA right away, and force skips the 1.6 s floor.
    // The reset runs on the io thread, after any ETA query already queued.
    io.execute { etaAt = 0L; eta = 0L }
    lastLoc?.let { send(it, force = true) }
  }

  /**
   * Position fields are null until the first fix arrives.
   */
  fun state(): Map<String, Any?> = mapOf(
    "running" to running,
    "lat" to lastLoc?.latitude, "lon" to lastLoc?.longitude,
    "acc" to lastLoc?.accuracy?.toDouble(), "spd" to lastLoc?.speed?.toDouble(),
    "lastOk" to lastOk, "lastSent" to lastSent, "viewers" to viewers,
    "err" to err, "eta" to eta,
    "dest" to prefs(this).getString("dest", null),
    "mode" to mode
  )

  private fun request() {
    // Updates are removed before re-registering, so a mode change replaces the request instead of
    // adding a second one.
    try { fused.removeLocationUpdates(cb) } catch (e: Exception) {}
    val prio = if (mode == 0) Priority.PRIORITY_BALANCED_POWER_ACCURACY else Priority.PRIORITY_HIGH_ACCURACY
    // Nhận vị trí theo chu kỳ của chế độ, không lọc khoảng cách; việc lọc trước khi gửi
    // nằm ở onLoc() / send().
    val req = LocationRequest.Builder(prio, INTERVAL[mode])
      .setMinUpdateIntervalMillis(INTERVAL[mode] / 2)
      .setMinUpdateDistanceMeters(0f)
      .build()
    // Callbacks run on the main looper, so onLoc and the fields it touches stay on the main
    // thread.
    fused.requestLocationUpdates(req, cb, Looper.getMainLooper())
    // The cached last location only seeds state when no live fix has come in yet.
    fused.lastLocation.addOnSuccessListener { l ->
      if (l != null && lastLoc == null) onLoc(l)
    }
  }

  private fun onLoc(l: Location) {
    lastLoc = l
    val now = System.currentTimeMillis()
    // With nothing sent yet, the distance is Float.MAX_VALUE, so the first fix always passes the
    // MOVE test.
    val moved = sentLoc?.distanceTo(l) ?: Float.MAX_VALUE
    // Chưa đủ GAP và chưa đi xa hơn MOVE → chỉ báo cho UI, không gửi lên server.
    if (now - lastSent < GAP[mode] && moved < MOVE[mode]) { emit(); return }
    // Passing here still leaves send's 1.6 s guard, so bursts of far-apart fixes are thinned too.
    send(l)
  }

  // Tối thiểu giữa 2 lần gửi — chống gửi dồn dập khi GPS nhảy liên tục, trừ khi bị ép gửi.
  private fun send(l: Location, force: Boolean = false) {
    val now = System.currentTimeMillis()
    // Example: two fixes 1.2 s apart are merged into one send unless force is set.
    if (!force && now - lastSent < 1_600) return
    // The stamp is set before the post, so a failed post still counts for GAP and the heartbeat.
    lastSent = now
    sentLoc = l
    val p = prefs(this)
    val base = p.getString("base", "https://share.example")!!
    val code = p.getString("code", "")!!
    val tok = p.getString("token", "")!!
    io.execute {
      // Tự kiểm tra đã tới nơi ngay trên máy.
      dest()?.let { d -> checkDest(l, d, base) }

      // Speed is sent as 0 when the fix has none.
      val body = JSONObject()
        .put("token", tok)
        .put("lat", l.latitude).put("lon", l.longitude)
        .put("acc", l.accuracy.toDouble())
        .put("spd", if (l.hasSpeed()) l.speed.toDouble() else 0.0)
      // Hướng chỉ gửi khi đang di chuyển.
      if (l.hasBearing() && l.hasSpeed() && l.speed > 0.8f)
        body.put("hdg", l.bearing.toDouble())
      // Gửi kèm điểm đến (và ETA nếu có) theo từng lần gửi.
      dest()?.let { d ->
        val dj = JSONObject().put("lat", d.getDouble("lat")).put("lon", d.getDouble("lon"))
          .put("name", d.optString("name"))
        // ETA is attached only after a successful route query has set it above zero.
        if (eta > 0) dj.put("eta", eta)
        body.put("dest", dj)
      }
      // http returns -1 and null on any exception, which lands in the "net" branch.
      val (status, r) = http("$base/api/dinhvi/share/$code/pos", body)
      main.post {
        when {
          // A 200 reply flagged paused ends sharing as a hard stop.
          status == 200 && r?.optBoolean("paused") == true -> { err = "paused"; stopAll() }
          status == 200 -> {
            // A missing viewers field reads as 0.
            viewers = r?.optInt("viewers") ?: 0; lastOk = System.currentTimeMillis(); err = ""
            update()
          }
          // These statuses are treated as a dead share: sharing stops and "want" is cleared. Every
          // other status keeps running and shows the network message.
          status == 403 || status == 404 || status == 410 -> { err = "invalid"; stopAll() }
          else -> { err = "net"; update() }
        }
      }
    }
  }

  private fun update() {
    // The same id makes this redraw the foreground notification rather than post a new one; a
    // reply that comes after stopAll finds none to redraw.
    if (running) getSystemService(NotificationManager::class.java).notify(NID, build())
    emit()
  }

  // Thông báo riêng trên kênh info.
  private fun info(title: String, text: String) {
    val open = PendingIntent.getActivity(this, 2,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val b = if (Build.VERSION.SDK_INT >= 26)
      Notification.Builder(this, CH_INFO) else @Suppress("DEPRECATION") Notification.Builder(this)
    b.setSmallIcon(R.drawable.ic_stat_share).setContentTitle(title).setContentText(text)
      .setAutoCancel(true).setContentIntent(open)
    // autoCancel removes the notice once the user taps it.
    getSystemService(NotificationManager::class.java).notify(NID_INFO, b.build())
  }

  /**
   * The snapshot is taken on the calling thread and delivered on the main thread.
   */
  private fun emit() { val m = state(); main.post { listener?.invoke(m) } }

  /**
   * Returns the HTTP status and the parsed JSON body. The body is null if it is not valid JSON,
   * and the status is -1 if the request itself throws.
   */
  private fun http(url: String, body: JSONObject?): Pair<Int, JSONObject?> = try {
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 12_000; readTimeout = 15_000
      setRequestProperty("User-Agent", "ShareLocation-Android/1.0")
      // A body turns the request into a JSON POST, while a null body leaves it a GET.
      if (body != null) {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toString().toByteArray()) }
      }
    }
    val code = c.responseCode
    // Responses of 400 and above are read from the error stream, and a missing stream becomes
    // empty text.
    val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
    c.disconnect()
    code to try { JSONObject(text) } catch (e: Exception) { null }
  } catch (e: Exception) { -1 to null }

  /**
   * Time of the last ETA query, shared by checkDest and reload, both on the io thread.
   */
  private var etaAt = 0L
  @Volatile var eta = 0L   // unix s dự kiến tới nơi, do server tính

  // Dưới 80 m là coi như đã tới nơi; nếu chưa thì hỏi server thời gian dự kiến tới nơi.
  private fun checkDest(here: Location, d: JSONObject, base: String) {
    // distanceBetween writes its result in metres into dist[0].
    val dist = FloatArray(1)
    Location.distanceBetween(here.latitude, here.longitude,
      d.getDouble("lat"), d.getDouble("lon"), dist)
    if (dist[0] < 80f) {
      // Removing dest means later sends carry no destination and arrival fires once.
      prefs(this).edit().remove("dest").apply(); eta = 0
      // The notice and emit are posted to the main thread because this runs on the io thread.
      main.post {
        info(tr("Đã đến " + d.optString("name"), "Arrived at " + d.optString("name")),
          tr("Người thân đã thấy bạn tới nơi.", "Your family can see you've arrived."))
        emit()
      }
      return
    }
    // Example: a query made 2 minutes ago blocks this one, and the next one waits until 3 minutes
    // have passed.
    if (System.currentTimeMillis() - etaAt < 180_000) return // hỏi ETA tối đa mỗi 3 phút
    etaAt = System.currentTimeMillis()
    // Locale.US forces dot decimals, so each point is formatted like 10.12345,106.54321 whatever
    // the device locale.
    val o = String.format(Locale.US, "%.5f,%.5f", here.latitude, here.longitude)
    val de = String.format(Locale.US, "%.5f,%.5f", d.getDouble("lat"), d.getDouble("lon"))
    val (code, j) = http("$base/api/dinhvi/route?mode=car&alt=0&p=$o;$de", null)
    val sec = if (code == 200)
      // Any missing route, field or non-200 status yields NaN, which leaves the previous eta
      // untouched.
      j?.optJSONArray("routes")?.optJSONObject(0)?.optDouble("t") ?: Double.NaN else Double.NaN
    // Example: t = 600 gives an ETA of now, in unix seconds, plus 600.
    if (!sec.isNaN()) eta = System.currentTimeMillis() / 1000 + sec.toLong()
  }

  /**
   * A missing or malformed stored value reads as no destination.
   */
  private fun dest(): JSONObject? =
    prefs(this).getString("dest", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }

  fun stopAll() {
    running = false
    main.removeCallbacks(beat)
    try { fused.removeLocationUpdates(cb) } catch (e: Exception) {}
    // Chỉ khi lỗi cứng (invalid/paused) mới hạ cờ "want".
    if (err == "invalid" || err == "paused")
      // Network errors keep "want" true, so the wish to share survives a soft stop.
      prefs(this).edit().putBoolean("want", false).apply()
    emit()
    // The notification is removed before stopSelf, so it does not linger once the service ends.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  // Nhịp đập riêng, độc lập với sự kiện GPS: máy đứng yên lâu vẫn gửi lại vị trí cũ
  // để người thân biết máy còn sống.
  private val beat = object : Runnable {
    override fun run() {
      // This reads the latest fix at each tick, not the one current when the heartbeat was
      // scheduled.
      val l = lastLoc
      // 58s thay vì đúng 60s để không lỡ nhịp giữa các lần kiểm tra 15s.
      if (running && l != null && System.currentTimeMillis() - lastSent >= 58_000) send(l)
      // The heartbeat reschedules only while running, so stopAll or onDestroy ends the loop.
      if (running) main.postDelayed(this, 15_000)
    }
  }

  /**
   * Clients reach the service through instance and listener, since binding returns null.
   */
  override fun onBind(i: Intent?): IBinder? = null
}
