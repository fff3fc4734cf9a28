/*
 * Drives the SimbaHealth plugin through Page under Robolectric, against records that
 * ShadowHealthConnectManager reads from a text file. Each record line holds the writing app's
 * package, a record type, a start, an optional end and an optional value; -1T07:00 means yesterday
 * at 07:00. The tests cover the status without the service, the granted set after the user's
 * answers, how readMetrics groups records into daily points per app, reading past one page, and
 * what discoverSources reports per app.
 */
package ai.simba.app;

import static org.junit.Assert.assertEquals;

import ai.simba.app.stubs.Page;
import ai.simba.app.stubs.ShadowHealthConnectManager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  private static final String STEPS = "android.permission.health.READ_STEPS";
  private static final String WEIGHT = "android.permission.health.READ_WEIGHT";
  private final Page page = new Page();

  @After
  public void tearDown() {
    page.stop();
  }

  private JSONObject call(String method, String options) throws Exception {
    // Returns the data of the first answer the bridge sent for the call.
    return page.call("SimbaHealth", method, options).getJSONObject("data");
  }

  private void store(String... records) throws Exception {
    // The shadow is installed and loaded before page.start, so the plugin sees these records from
    // its first call.
    ShadowHealthConnectManager.install();
    File f = File.createTempFile("records", ".txt");
    Files.write(f.toPath(), String.join("\n", records).getBytes());
    ShadowHealthConnectManager.load(f.toPath());
    page.start();
  }

  private static Set<String> strings(JSONArray a) throws Exception {
    Set<String> out = new TreeSet<>();
    for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
    return out;
  }

  /**
   * Flattens each point to "app date metric value" in a sorted set, so the comparison ignores
   * order; the value goes through getDouble, so 1500 prints as 1500.0.
   */
  private static Set<String> points(JSONArray points) throws Exception {
    Set<String> out = new TreeSet<>();
    for (int i = 0; i < points.length(); i++) {
      JSONObject p = points.getJSONObject(i);
      out.add(p.getString("device") + " " + p.getString("measuredOn") + " " + p.getString("metric") + " " + p.getDouble("value"));
    }
    return out;
  }

  @Test
  public void unavailableWithoutTheStore() throws Exception {
    // There is no store() here, so the Health Connect service is only marked absent before the
    // activity starts.
    ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
    page.start();
    assertEquals("unavailable", call("sdkStatus", "{}").getString("status"));
  }

  @Test
  public void theGrantedSetFollowsWhatTheUserGranted() throws Exception {
    // The user allows only these two, and Page denies every other permission the screen asks for.
    page.userAllows = p -> p.equals(STEPS) || p.equals(WEIGHT);
    store();
    // Nothing is granted before the screen has been shown.
    assertEquals(0, call("grantedPermissions", "{}").getJSONArray("granted").length());
    Set<String> granted = Set.of(STEPS, WEIGHT);
    assertEquals(granted, strings(call("requestPermissions", "{}").getJSONArray("granted")));
    assertEquals(granted, strings(call("grantedPermissions", "{}").getJSONArray("granted")));
  }

  @Test
  public void readMetricsSumsPerDayAndAppAndKeepsReadingsApart() throws Exception {
    // Both nights end on d1 and count there: the first app's 480 minutes plus its 30-minute nap
    // give 510, and the second app's night gives 480. Steps give 1000 + 500 = 1500 on d1 and 700
    // on d2. Workouts of 45 and 15 minutes give 60 training minutes, and water gives 500 + 250 =
    // 750 ml. The two weights of d1 stay separate points, and the weight from 15 days ago lies
    // outside the 14 days asked for.
    store("com.ouraring.oura sleep -2T23:00 -1T07:00",
        "com.ouraring.oura sleep -1T13:00 -1T13:30",
        "com.fitbit.FitbitMobile sleep -2T22:00 -1T06:00",
        "com.garmin.android.apps steps -1T08:00 -1T09:00 1000",
        "com.garmin.android.apps steps -1T18:00 -1T19:00 500",
        "com.garmin.android.apps steps -2T18:00 -2T19:00 700",
        "com.garmin.android.apps exercise -1T17:00 -1T17:45",
        "com.garmin.android.apps exercise -1T19:00 -1T19:15",
        "com.google.android.apps.fitness water -1T09:00 -1T09:01 500",
        "com.google.android.apps.fitness water -1T15:00 -1T15:01 250",
        "com.withings.wiscale2 weight -1T07:00 80",
        "com.withings.wiscale2 weight -1T21:00 79.5",
        "com.withings.wiscale2 weight -15T07:00 81");
    assertEquals("available", call("sdkStatus", "{}").getString("status"));
    String d1 = LocalDate.now().minusDays(1).toString();
    String d2 = LocalDate.now().minusDays(2).toString();
    assertEquals(Set.of("com.ouraring.oura " + d1 + " sleep_minutes 510.0",
        "com.fitbit.FitbitMobile " + d1 + " sleep_minutes 480.0",
        "com.garmin.android.apps " + d1 + " steps 1500.0",
        "com.garmin.android.apps " + d2 + " steps 700.0",
        "com.garmin.android.apps " + d1 + " training_minutes 60.0",
        "com.google.android.apps.fitness " + d1 + " water_ml 750.0",
        "com.withings.wiscale2 " + d1 + " weight_kg 80.0",
        "com.withings.wiscale2 " + d1 + " weight_kg 79.5"),
        points(call("readMetrics", "{\"days\": 14}").getJSONArray("points")));
  }

  @Test
  public void readMetricsReadsEveryPage() throws Exception {
    // more records than the 1000 of one page
    String[] steps = new String[1200];
    for (int i = 0; i < steps.length; i++) {
      // Records start every 10 s from 08:00 and last 5 s, so all 1200 end before 11:20 yesterday
      // and sum to one point of 1200 steps.
      LocalTime t = LocalTime.of(8, 0).plusSeconds(10L * i);
      steps[i] = "org.example.tracker steps -1T" + t + " -1T" + t.plusSeconds(5) + " 1";
    }
    store(steps);
    assertEquals(Set.of("org.example.tracker " + LocalDate.now().minusDays(1) + " steps 1200.0"),
        points(call("readMetrics", "{\"days\": 14}").getJSONArray("points")));
  }

  @Test
  public void discoverSourcesNamesEachApp() throws Exception {
    store("com.ouraring.oura sleep -2T23:00 -1T07:00",
        "com.ouraring.oura hrv -1T06:00 48",
        "com.ouraring.oura hrv -2T06:00 51",
        "com.withings.wiscale2 weight -1T07:00 80",
        "org.example.tracker steps -1T08:00 -1T09:00 1000");
    JSONArray sources = call("discoverSources", "{}").getJSONArray("sources");
    Set<String> got = new TreeSet<>();
    for (int i = 0; i < sources.length(); i++) {
      JSONObject s = sources.getJSONObject(i);
      got.add(s.getString("device") + " " + s.getString("label") + " " + s.getString("kind") + " "
          + strings(s.getJSONArray("metrics")) + " " + s.getInt("points"));
    }
    // Points count records per app: the first app has one sleep and two HRV records, 3 in all, and
    // its metrics list both kinds.
    assertEquals(Set.of("com.ouraring.oura Oura ring [hrv_ms, sleep_minutes] 3",
        "com.withings.wiscale2 Withings scale [weight_kg] 1",
        "org.example.tracker Tracker app [steps] 1"), got);
  }
}
