package ai.simba.app;

import android.Manifest;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The page's handle on RecorderFgService. All capture and upload work lives in the service; this
 * plugin only sends it intents and reads its public state.
 */
@CapacitorPlugin(
  name = "SimbaRecorder",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    // Needed for the foreground notification on Android 13+.
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class SimbaRecorderPlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    Intent i = serviceIntent(RecorderFgService.ACTION_START, call)
      .putExtra("meetingId", call.getString("meetingId"))
      .putExtra("title", call.getString("title"));
    getContext().startForegroundService(i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // The service returns before startForeground for STOP, so it goes as a plain service start.
    getContext().startService(new Intent(getContext(), RecorderFgService.class).setAction(RecorderFgService.ACTION_STOP));
    call.resolve();
  }

  @PluginMethod
  public void flush(PluginCall call) {
    getContext().startForegroundService(serviceIntent(RecorderFgService.ACTION_FLUSH, call));
    call.resolve();
  }

  /** Read with no network, so the page can show a local recording/error state. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject ret = new JSObject()
      .put("recording", RecorderFgService.RECORDING.get())
      .put("pending", RecorderFgService.PENDING.get())
      .put("pendingSeconds", RecorderFgService.PENDING_SECONDS.get())
      .put("oldestPendingAt", RecorderFgService.OLDEST_PENDING_AT)
      .put("segmentsWritten", RecorderFgService.SEGMENTS_WRITTEN.get())
      .put("lastSegmentAt", RecorderFgService.LAST_SEGMENT_AT)
      .put("lastSegmentBytes", RecorderFgService.LAST_SEGMENT_BYTES)
      .put("lastAckAt", RecorderFgService.LAST_ACK_AT)
      .put("lastError", RecorderFgService.LAST_ERROR);
    call.resolve(ret);
  }

  /** Extras that are not given stay null, and the service keeps its earlier config for them. */
  private Intent serviceIntent(String action, PluginCall call) {
    return new Intent(getContext(), RecorderFgService.class)
      .setAction(action)
      .putExtra("apiBase", call.getString("apiBase"))
      .putExtra("jwt", call.getString("jwt"));
  }
}
