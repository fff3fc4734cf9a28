package ai.simba.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import ai.simba.app.MainActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the app's web page, which is not part of this project, run under Robolectric. It
 * starts MainActivity, sends each line of a calls file through the bridge's JavaScript interface as
 * the page's JavaScript posts it, and prints every answer and event that the bridge sends back. It
 * also plays the parts of the phone that Robolectric leaves out: it runs the services that the app
 * starts, delivers SMS as the radio does, and answers permission requests as the user would.
 *
 *   mvn -q test -Dtest=Page -Dcalls=stubs/example.calls [-Daudio=FILE] [-Drecords=FILE]
 *
 * A calls file has one line each: PLUGIN METHOD [OPTIONS], with OPTIONS as JSON; wait SECONDS;
 * sms FROM TEXT; or a # comment.
 */
@RunWith(RobolectricTestRunner.class)
public class Page {
  private final Application app = RuntimeEnvironment.getApplication();
  /** The services that the app started and that run, by class name. */
  public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private ActivityController<MainActivity> activity;
  private MessageHandler bridge;
  private int callbackIds;
  private int startIds;
  private int printed;
  /** Whether the user allows a permission that the app asks for. */
  public Predicate<String> userAllows = permission -> true;

  @Test
  public void run() throws Exception {
    ShadowHealthConnectManager.install();
    if (System.getProperty("records") != null) ShadowHealthConnectManager.load(Path.of(System.getProperty("records")));
    start();
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      String[] w = line.trim().split("\\s+", 3);
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      System.out.println("> " + line.trim());
      if (w[0].equals("wait")) {
        advance(Integer.parseInt(w[1]));
      } else if (w[0].equals("sms")) {
        sms(w[1], w[2]);
      } else {
        String id = send(w[0], w[1], w.length > 2 ? w[2] : "{}");
        // A listener is answered by its events only.
        if (!w[1].equals("addListener")) answer(id);
      }
      for (; printed < ShadowPageWebView.evaluated.size(); printed++) System.out.println("< " + ShadowPageWebView.evaluated.get(printed));
    }
    stop();
  }

  public MainActivity start() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    // The bridge wants a WebView of version 60 or newer.
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowPageWebView.evaluated.clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    settle();
    return activity.get();
  }

  public void stop() {
    activity.pause().stop().destroy();
    for (ServiceController<? extends Service> s : services.values()) s.destroy();
  }

  /** Posts a call as the page's JavaScript does; returns its callbackId. */
  public String send(String plugin, String method, String options) throws Exception {
    String id = "cb" + ++callbackIds;
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    settle();
    return id;
  }

  public JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** The first answer to a call, waiting up to 10 s for it; null when none came. */
  public JSONObject answer(String callbackId) throws Exception {
    for (int i = 0; i < 1000; i++) {
      List<JSONObject> answers = answers(callbackId);
      if (!answers.isEmpty()) return answers.get(0);
      Thread.sleep(10);
      settle();
    }
    return null;
  }

  /** What the bridge sent back to the page for a call, such as a listener's events, in order. */
  public List<JSONObject> answers(String callbackId) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String js : ShadowPageWebView.evaluated) {
      if (!js.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject m = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      if (callbackId.equals(m.optString("callbackId"))) out.add(m);
    }
    return out;
  }

  /** Moves the clock on one second at a time, so that timers and background work run. */
  public void advance(int seconds) throws Exception {
    for (int s = 0; s < seconds; s++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      settle();
    }
  }

  /** Runs what is due on the main and background threads, the services started, and the user's answers. */
  public void settle() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    for (Looper l : ShadowLooper.getAllLoopers()) {
      try {
        if (l != Looper.getMainLooper()) shadowOf(l).idle();
      } catch (RuntimeException quit) {
        // a looper that has quit
      }
    }
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      String name = i.getComponent().getClassName();
      ServiceController<? extends Service> s = services.get(name);
      if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
      s.withIntent(i).startCommand(0, ++startIds);
    }
    services.values().removeIf(s -> {
      if (!shadowOf(s.get()).isStoppedBySelf()) return false;
      s.destroy();
      System.out.println("* " + s.get().getClass().getSimpleName() + " stopped itself");
      return true;
    });
    // A permission request, answered as the user would through the system's screen.
    IntentForResult asked = activity != null ? shadowOf(activity.get()).getNextStartedActivityForResult() : null;
    if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
      String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] results = new int[names.length];
      for (int i = 0; i < names.length; i++) {
        if (!userAllows.test(names[i])) {
          results[i] = PackageManager.PERMISSION_DENIED;
          continue;
        }
        // The first is what the app checks, the second what Health Connect reads.
        shadowOf(app).grantPermissions(names[i]);
        app.getPackageManager().grantRuntimePermission(app.getPackageName(), names[i], Process.myUserHandle());
      }
      shadowOf(activity.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
    // What the background threads posted back
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Delivers an SMS_RECEIVED broadcast with the PDUs of a message, as the phone's radio does. */
  public void sms(String from, String text) throws Exception {
    app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
        .putExtra("pdus", pdus(from, text)));
    settle();
  }

  /**
   * 3GPP SMS-DELIVER PDUs in UCS-2. A text of more than 70 characters goes in parts of 67, each with
   * a concatenation header, as a long SMS arrives.
   */
  static Object[] pdus(String from, String text) {
    int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
    String digits = from.replace("+", "");
    ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
    Object[] pdus = new Object[parts];
    for (int p = 0; p < parts; p++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(0);                                   // no service-centre address
      b.write(parts == 1 ? 0x04 : 0x44);            // SMS-DELIVER; 0x40: the user data starts with a header
      b.write(digits.length());
      b.write(from.startsWith("+") ? 0x91 : 0x81);  // international or unknown number
      for (int i = 0; i < digits.length(); i += 2) {
        b.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
      }
      b.write(0);                                   // protocol identifier
      b.write(0x08);                                // UCS-2
      for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
        b.write(v % 10 << 4 | v / 10);              // service-centre time stamp, digits swapped
      }
      byte[] ud = (parts == 1 ? text : text.substring(p * 67, Math.min(text.length(), p * 67 + 67))).getBytes(StandardCharsets.UTF_16BE);
      // concatenation header: reference, count, number
      byte[] header = parts == 1 ? new byte[0] : new byte[] {5, 0, 3, 42, (byte) parts, (byte) (p + 1)};
      b.write(header.length + ud.length);
      b.writeBytes(header);
      b.writeBytes(ud);
      pdus[p] = b.toByteArray();
    }
    return pdus;
  }
}
