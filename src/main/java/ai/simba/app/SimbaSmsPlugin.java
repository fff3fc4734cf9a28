package ai.simba.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Emits each SMS that SmsReceiver hands on as an "smsReceived" event. Messages that arrive while no
 * bridge runs are kept in the app's preferences and emitted when the plugin loads; events are
 * retained until the page listens.
 */
@CapacitorPlugin(
  name = "SimbaSms",
  permissions = { @Permission(alias = "sms", strings = { Manifest.permission.RECEIVE_SMS }) }
)
public class SimbaSmsPlugin extends Plugin {
  private static final String PREFS = "simba_sms";
  private static final String KEPT = "kept";

  // The loaded plugin while a bridge runs, else null.
  private static SimbaSmsPlugin active;

  @Override
  public void load() {
    synchronized (SimbaSmsPlugin.class) {
      active = this;
      SharedPreferences prefs = prefs(getContext());
      try {
        JSONArray kept = new JSONArray(prefs.getString(KEPT, "[]"));
        for (int i = 0; i < kept.length(); i++) emit(JSObject.fromJSONObject(kept.getJSONObject(i)));
      } catch (JSONException ignored) {}
      prefs.edit().remove(KEPT).apply();
    }
  }

  @Override
  protected void handleOnDestroy() {
    synchronized (SimbaSmsPlugin.class) {
      if (active == this) active = null;
    }
  }

  static synchronized void deliver(Context context, JSObject sms) {
    if (active != null) {
      active.emit(sms);
      return;
    }
    SharedPreferences prefs = prefs(context);
    try {
      JSONArray kept = new JSONArray(prefs.getString(KEPT, "[]")).put(sms);
      prefs.edit().putString(KEPT, kept.toString()).apply();
    } catch (JSONException ignored) {}
  }

  private void emit(JSObject sms) {
    notifyListeners("smsReceived", sms, true);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
