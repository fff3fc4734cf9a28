package ai.simba.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native meeting-recorder foreground service.
 *
 * Design:
 *   1. Captures audio and rotates segments entirely NATIVELY (MediaRecorder),
 *      so capture keeps running while the screen is off.
 *   2. Source MIC; on API 29+ the service runs as a microphone-type
 *      foreground service.
 *   3. After the user presses Record, only an explicit Stop ends it. An OS
 *      restart with a null intent never resumes capture on its own.
 *   4. Upload = serial whole-segment multipart POST to the meeting's
 *      audio-chunk endpoint with the JWT as a bearer header. A segment file
 *      moves to rec/acked/ ONLY on 2xx, so the queue survives restarts.
 *
 * Invariants:
 *   - Filenames carry the recording epoch and segment number so segments of
 *     one capture are grouped together.
 *   - A START intent during an active capture does not start a new recorder;
 *     it only kicks the uploader.
 *   - Upload loop runs on a HandlerThread, never the main thread.
 *   - An ack sweep purges rec/acked/ files older than 7 days.
 */
public class RecorderFgService extends Service {

  private static final int NOTIF_ID = 4242;
  private static final String CHANNEL_ID = "simba_recording";
  /**
   * Also drives PENDING_SECONDS: each queued file counts as 8 s, so 10 files report 80 s.
   */
  private static final int SEGMENT_MS = 8_000; // one rotation cycle
  private static final String TAG = "SimbaRec";

  // Exposed so JS can render a local recording/error state without any
  // network dependency.
  public static final AtomicBoolean RECORDING = new AtomicBoolean(false);
  /**
   * Count of .m4a files still in rec/, refreshed by the uploader passes and the shutdown check.
   */
  public static final AtomicInteger PENDING = new AtomicInteger(0);
  public static volatile String LAST_ERROR = null;
  // Segment-liveness counters: a recording that reports RECORDING=true but
  // writes no segments has a dead engine. LAST_SEGMENT_AT = 0 until the
  // first segment closes.
  public static final AtomicInteger SEGMENTS_WRITTEN = new AtomicInteger(0);
  public static volatile long LAST_SEGMENT_AT = 0; // ms wall-clock of last sealed segment
  public static volatile long LAST_SEGMENT_BYTES = 0;
  // Un-acked audio on this device. PENDING_SECONDS is an estimate from the
  // fixed segment length; OLDEST_PENDING_AT is the oldest queued file's mtime.
  public static final AtomicInteger PENDING_SECONDS = new AtomicInteger(0);
  public static volatile long OLDEST_PENDING_AT = 0;
  // Updated when an uploaded file moves to rec/acked.
  public static volatile long LAST_ACK_AT = 0;

  // Intent actions
  public static final String ACTION_STOP = "ai.simba.app.REC_STOP";
  public static final String ACTION_START = "ai.simba.app.REC_START";
  public static final String ACTION_FLUSH = "ai.simba.app.REC_FLUSH";

  // live state
  private MediaRecorder recorder;
  private File currentFile;
  private File nextFile;
  private Handler uploadHandler;
  private HandlerThread uploadThread;
  private PowerManager.WakeLock wakeLock;

  // session state — persists across rotation restarts within a process life
  private String meetingId;
  /**
   * Written zero-padded to 13 digits in filenames so that a name sort is also a time sort.
   */
  private long epoch;             // ms of FIRST segment start
  private int seq = 0;
  private String apiBase;
  private String jwt;
  private String title;

  private File recDir() {
    File d = new File(getFilesDir(), "rec");
    if (!d.exists()) d.mkdirs();
    return d;
  }
  private File ackedDir() {
    File d = new File(recDir(), "acked");
    if (!d.exists()) d.mkdirs();
    return d;
  }
  /**
   * Example: epoch 1234567890123, s = 7 gives "<meetingId>__1234567890123-000007.m4a". meetingId
   * must not contain "__", because uploadOne splits at the first occurrence.
   */
  private File segFile(int s) {
    String id = String.format("%013d", epoch);
    String seqs = String.format("%06d", s);
    return new File(recDir(), meetingId + "__" + id + "-" + seqs + ".m4a");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_STOP.equals(action)) {
      stopCapture();
      return START_NOT_STICKY;
    }

    // Config (re)hydration from the start intent. A null intent means the OS
    // restarted us (START_STICKY) — we must NOT resume capture on our own,
    // but we still need an uploader for any pending segments.
    if (intent != null) {
      String mid = intent.getStringExtra("meetingId");
      String base = intent.getStringExtra("apiBase");
      String tok = intent.getStringExtra("jwt");
      String ttl = intent.getStringExtra("title");
      // Only non-null extras overwrite, so a later START or FLUSH without them keeps the earlier
      // config.
      if (base != null) apiBase = base;
      if (tok != null) jwt = tok;
      if (ttl != null) title = ttl;
      if (mid != null) meetingId = mid;
    }

    // Promote to foreground first; microphone FGS type on API 29+.
    startForegroundWithNotification(title != null ? title : "SIMBA is recording");
    acquireWakeLock();
    ensureUploader();

    if (ACTION_FLUSH.equals(action)) {
      kickUploader();
      // When idle, the shutdown check stops the service once the queue has drained.
      if (!RECORDING.get()) scheduleFlushShutdownCheck();
      return START_NOT_STICKY;
    }

    // Capture start/continue. Only start a NEW recorder if one isn't already
    // running.
    if (intent == null) {
      // OS restart with nothing to (re)hydrate — never start capture blindly.
      Log.w(TAG, "restarted by Android with a null intent — NOT starting capture");
      LAST_ERROR = "service was restarted by Android; capture was not resumed (press Record to start)";
      if (!RECORDING.get()) scheduleFlushShutdownCheck();
      kickUploader();
      return START_STICKY;
    }
    // A START during an active capture skips this block. Without a meetingId nothing is recorded,
    // but the service stays in the foreground and keeps uploading.
    if (meetingId != null && !RECORDING.get()) {
      try {
        // Each new capture gets a fresh epoch + segment numbering on disk.
        epoch = System.currentTimeMillis();
        seq = 0;
        SEGMENTS_WRITTEN.set(0);
        LAST_SEGMENT_AT = 0;
        LAST_SEGMENT_BYTES = 0;
        startCapture();
        // Set only after startCapture succeeds. The first rotation timer fires 8 s later, by which
        // time this flag is already true. On failure it stays false, so the next START retries.
        RECORDING.set(true);
        LAST_ERROR = null;
      } catch (Exception e) {
        LAST_ERROR = "start failed: " + e.getMessage();
        Log.e(TAG, "capture start failed", e);
        // stay in foreground to keep uploading anything already on disk
      }
    }
    kickUploader();
    return START_STICKY;
  }

  private MediaRecorder newRecorder() {
    // MediaRecorder(context) exists from API 31; earlier builds use the
    // context-free constructor.
    MediaRecorder r;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      r = new MediaRecorder(this);
    } else {
      r = new MediaRecorder();
    }
    // MediaRecorder requires the source before the output format, and the format before encoder
    // settings.
    r.setAudioSource(MediaRecorder.AudioSource.MIC);
    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    // AAC mono, 16 kHz @ 48 kbps, uploaded as fmt=m4a.
    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    r.setAudioChannels(1);
    r.setAudioSamplingRate(16000);
    // 48 kbps over one 8 s segment is about 48,000 bytes of audio.
    r.setAudioEncodingBitRate(48000);
    return r;
  }

  private void startCapture() throws Exception {
    recorder = newRecorder();
    // Assigned before prepare() so the uploader skips this file from the moment it exists.
    currentFile = segFile(seq);
    recorder.setOutputFile(currentFile.getAbsolutePath());
    recorder.setOnErrorListener((mr, what, extra) -> {
      LAST_ERROR = "recorder error " + what + "/" + extra;
      Log.w(TAG, LAST_ERROR);
      // Force a rotation: seal this (partial) segment and start the next.
      rotateNow("onError");
    });
    recorder.prepare();
    recorder.start();
    // The timer runs on the uploader HandlerThread, so a rotation waits behind any upload task
    // already running there.
    scheduleRotation();
  }

  /** Re-arm the rotation timer (every segment start schedules one). */
  private void scheduleRotation() {
    ensureUploader();
    uploadHandler.postDelayed(() -> rotateNow("timer"), SEGMENT_MS);
  }

  /** Close the current segment (queue it for upload), open the next.
   *  Recorder restart failures are retried up to 3 times.
   *
   *  synchronized — the timer and the onError handler must never interleave
   *  two recorder lives (double release / torn currentFile). */
  private synchronized void rotateNow(String reason) {
    if (!RECORDING.get()) return; // a stop raced us — nothing to roll
    File closed = currentFile;
    try {
      if (recorder != null) {
        // stop() throws when too little audio was captured. release() must still run to free the
        // recorder.
        try { recorder.stop(); } catch (Exception stopErr) { /* partial segment may be short/corrupt */ }
        recorder.release();
      }
    } catch (Exception e) {
      // Restart capture via the retry loop below regardless.
    }
    recorder = null;
    // Only a non-empty sealed file counts as a segment. Empty files are later deleted by the
    // uploader without being sent.
    if (closed != null && closed.exists() && closed.length() > 0) {
      SEGMENTS_WRITTEN.incrementAndGet();
      LAST_SEGMENT_AT = System.currentTimeMillis();
      LAST_SEGMENT_BYTES = closed.length();
      kickUploader();
    }
    int attempts = 0;
    while (RECORDING.get() && attempts < 3) {
      try {
        // seq advances on every attempt, so a failed attempt leaves a gap in numbering, e.g. 4
        // then 6.
        seq++;
        startCapture();
        updateNotification();
        return;
      } catch (Exception e) {
        attempts++;
        LAST_ERROR = "rotate(" + reason + ") restart failed #" + attempts + ": " + e.getMessage();
        Log.e(TAG, LAST_ERROR);
        // Blocks the calling thread for up to 3 × 400 ms in total.
        try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
      }
    }
    // No new timer is armed past this point. Capture ends, so the next START begins a new one.
    if (RECORDING.get()) {
      RECORDING.set(false);
      LAST_ERROR = "capture DEAD after 3 restart attempts (" + reason + ")";
      Log.e(TAG, LAST_ERROR);
    }
  }

  private synchronized void stopCapture() {
    // Synchronized with rotateNow, so a rotation under way finishes first and its recorder is
    // released here. Cleared first so a rotation that runs afterwards returns early instead of
    // restarting the recorder.
    RECORDING.set(false);
    try {
      if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); }
    } catch (Exception ignored) {}
    recorder = null;
    // The last segment is sealed now, so the uploader may send it.
    currentFile = null;
    // Keep uploading the final segment(s) from this now-idle service.
    kickUploader();
    scheduleFlushShutdownCheck();
  }

  /**
   * Polls every 3 s until capture is off and no .m4a remains, then releases the wake lock and
   * stops. A new START in between sets RECORDING, so the check keeps re-arming.
   */
  private void scheduleFlushShutdownCheck() {
    if (uploadHandler == null) return;
    uploadHandler.postDelayed(() -> {
      int pending = countPending();
      PENDING.set(pending);
      if (!RECORDING.get() && pending == 0) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true);
        stopSelf();
      } else {
        kickUploader();
        scheduleFlushShutdownCheck();
      }
    }, 3000);
  }

  // ---------------------------------------------------------------------
  // Uploader — serial, on a HandlerThread, never the main thread
  // ---------------------------------------------------------------------

  private void ensureUploader() {
    // Created once per service instance. onDestroy ends it with quitSafely.
    if (uploadThread == null) {
      uploadThread = new HandlerThread("simba-uploader");
      uploadThread.start();
      uploadHandler = new Handler(uploadThread.getLooper());
    }
  }

  /**
   * Only one upload pass is queued or running at a time. A kick during a pass is dropped.
   */
  private final AtomicBoolean uploaderBusy = new AtomicBoolean(false);

  private int countPending() {
    // listFiles returns null when the directory cannot be read. That case is treated as an empty
    // queue.
    File[] files = recDir().listFiles((dir, name) -> name.endsWith(".m4a"));
    if (files == null) { PENDING_SECONDS.set(0); OLDEST_PENDING_AT = 0; return 0; }
    long oldest = 0;
    for (File f : files) {
      long m = f.lastModified();
      // An mtime of 0 means unknown and is ignored when finding the oldest file.
      if (m > 0 && (oldest == 0 || m < oldest)) oldest = m;
    }
    OLDEST_PENDING_AT = oldest;
    // Estimate: each queued file counts as one fixed-length segment.
    PENDING_SECONDS.set(files.length * (SEGMENT_MS / 1000));
    return files.length;
  }

  private void kickUploader() {
    ensureUploader();
    if (!uploaderBusy.compareAndSet(false, true)) return;
    uploadHandler.post(() -> {
      try {
        sweepAcked();
        boolean progressed = true;
        // Re-lists after any successful upload. A pass with no success ends the loop, leaving
        // failed files for the next kick.
        while (progressed) {
          progressed = false;
          File[] files = recDir().listFiles((dir, name) -> name.endsWith(".m4a"));
          if (files == null || files.length == 0) break;
          Arrays.sort(files); // epoch+seq named -> chronological
          for (File f : files) {
            // Never upload the file the recorder is actively writing, nor
            // nextFile.
            if (f.equals(currentFile) || f.equals(nextFile)) continue;
            // Zero-byte files are never sent; they are deleted outright.
            if (f.length() == 0) { f.delete(); continue; }
            boolean ok = uploadOne(f);
            if (ok) {
              // Move to acked/ — local history until the 7-day sweep.
              File dest = new File(ackedDir(), f.getName());
              // If the move fails, the file is deleted anyway, so an acknowledged segment is never
              // sent twice.
              if (!f.renameTo(dest)) { f.delete(); }
              LAST_ACK_AT = System.currentTimeMillis();
              progressed = true;
            } else {
              // Leave it for a later retry; refresh the visible count and
              // pause so a dead endpoint isn't hammered.
              PENDING.set(countPending());
              updateNotification();
              // Pauses 5 s for each failed file, so a pass with 4 failures holds this thread for
              // 20 s.
              try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
            }
            PENDING.set(countPending());
          }
          updateNotification();
        }
      } finally {
        PENDING.set(countPending());
        uploaderBusy.set(false);
      }
    });
  }

  /** Whole-segment multipart upload. Returns true only on HTTP 2xx. */
  private boolean uploadOne(File f) {
    try {
      // filename format: <meetingId>__<epoch13>-<seq6>.m4a
      String base = f.getName().replace(".m4a", "");
      int sep = base.indexOf("__");
      // sep == 0 means an empty meetingId. Such files are deleted and reported as not uploaded.
      if (sep <= 0) { f.delete(); return false; }
      String mid = base.substring(0, sep);
      String[] parts = base.substring(sep + 2).split("-");
      // Strips leading zeros but keeps one digit: "000007" becomes "7", "000000" becomes "0".
      String epochStr = parts[0].replaceFirst("^0+(?!$)", "");
      String seqStr = parts.length > 1 ? parts[1].replaceFirst("^0+(?!$)", "") : "0";

      String boundary = "----simba" + System.currentTimeMillis();
      URL url = new URL(apiBase + "/meeting-notes/" + mid + "/audio-chunk?fmt=m4a&epoch=" + epochStr + "&seq=" + seqStr);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setConnectTimeout(20000);
      c.setReadTimeout(60000);
      // With no token known, the request is sent without an Authorization header.
      if (jwt != null && !jwt.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + jwt);
      c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"chunk\"; filename=\"" + f.getName() + "\"\r\n");
        out.writeBytes("Content-Type: audio/mp4\r\n\r\n");
        try (FileInputStream in = new FileInputStream(f)) {
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // The closing delimiter must follow the file bytes after a CRLF for the multipart body to
        // be valid.
        out.writeBytes("\r\n--" + boundary + "--\r\n");
      }
      int code = c.getResponseCode();
      c.disconnect();
      // Any non-2xx response, including redirects and 4xx, leaves the file queued for retry.
      if (code < 200 || code >= 300) {
        Log.w(TAG, "upload " + f.getName() + " → HTTP " + code);
        return false;
      }
      return true;
    } catch (Exception e) {
      Log.w(TAG, "upload failed: " + e.getMessage());
      return false;
    }
  }

  /** Purge acked/ files older than 7 days (local confirmed-uploaded history). */
  private void sweepAcked() {
    // 7L keeps the product in long: 604,800,000 ms. An int product would overflow past about 24
    // days.
    long cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
    File[] files = ackedDir().listFiles();
    if (files == null) return;
    // renameTo on the same volume keeps the mtime, so age counts from when the segment was
    // written, not from the ack.
    for (File f : files) if (f.lastModified() < cutoff) f.delete();
  }

  // ---------------------------------------------------------------------
  // Foreground notification + wakelock
  // ---------------------------------------------------------------------

  private void startForegroundWithNotification(String text) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel ch = new NotificationChannel(
      CHANNEL_ID,
      "Meeting recording",
      NotificationManager.IMPORTANCE_LOW // silent + no heads-up, still FG
    );
    ch.setDescription("Shown while SIMBA records a meeting so Android keeps the recorder alive");
    // Recreating an existing channel ID is allowed and does not reset the user's settings for it.
    nm.createNotificationChannel(ch);
    Notification n = buildNotification(text, "Recording natively — screen can be off");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(NOTIF_ID, n);
    }
  }

  private Notification buildNotification(String title, String body) {
    Intent launch = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
    PendingIntent pi = PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    return new Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("● " + (title != null ? title : "SIMBA is recording"))
      .setContentText(body)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setOngoing(true)
      .setContentIntent(pi)
      .build();
  }

  private void updateNotification() {
    try {
      int pending = PENDING.get();
      // While recording the body shows how much audio is still only on this
      // phone; after Stop it counts down to zero.
      int s = PENDING_SECONDS.get();
      // Integer minutes: 96 s shows "1 min", 45 s shows "45s".
      String amount = s >= 60 ? (s / 60) + " min" : s + "s";
      String body = RECORDING.get()
        ? (pending > 0 ? amount + " of audio still on this phone — uploading" : "Recording natively — screen can be off")
        : (pending > 0 ? "Uploading last " + amount + " of audio…" : "Upload complete");
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // The same NOTIF_ID replaces the foreground notification in place.
      nm.notify(NOTIF_ID, buildNotification(title, body));
    } catch (Exception ignored) {}
  }

  private void acquireWakeLock() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (wakeLock == null) {
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "simba:recording");
      // Not reference-counted, so repeated acquires need only the single release.
      wakeLock.setReferenceCounted(false);
    }
    // 6 h is 21,600,000 ms. After that the lock lapses even while recording, until the next
    // onStartCommand re-acquires it.
    if (!wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L); // 6h hard cap
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    // Cleared first so a rotation already queued returns without restarting capture.
    RECORDING.set(false);
    try {
      if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); }
    } catch (Exception ignored) {}
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // quitSafely runs messages already due and drops delayed ones, so pending rotation timers and
    // shutdown checks never fire.
    if (uploadThread != null) uploadThread.quitSafely();
    super.onDestroy();
  }
}
