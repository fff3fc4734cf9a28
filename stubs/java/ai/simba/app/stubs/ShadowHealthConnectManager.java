package ai.simba.app.stubs;

import android.content.Context;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.Vo2MaxRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Percentage;
import android.health.connect.datatypes.units.Volume;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.OutcomeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's Health Connect store (API 34+). install() publishes the "healthconnect"
 * service, so the client finds Health Connect available and is built on the platform
 * HealthConnectManager, whose insertRecords and readRecords this shadow answers from records kept in
 * memory: by record type and time range, in time order. load() fills it with records written by
 * other apps, from a file with one record a line:
 *
 *   PACKAGE  KIND  START  [END]  [VALUE]
 *
 * START and END are days back from today and a local time, such as -1T07:30. KIND is one of sleep,
 * steps, exercise, water (ml) over START..END, or weight (kg), hrv (ms), resting_hr (bpm), body_fat,
 * spo2 (%), vo2max at START.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
  private static final List<Record> store = new ArrayList<>();

  /** Empties the store and publishes the service. */
  public static void install() {
    store.clear();
    // The proxy is never called: the manager's methods in use are shadowed.
    ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
        ReflectionHelpers.createNullProxy(IHealthConnectService.class));
  }

  /** Keeps a record as the store does: with an id and the writing app's package as its data origin. */
  public static void put(String packageName, Record r) {
    RecordInternal<?> in = r.toRecordInternal();
    in.setUuid(UUID.randomUUID());
    in.setPackageName(packageName);
    in.setLastModifiedTime(System.currentTimeMillis());
    store.add(in.toExternalRecord());
  }

  public static void load(Path file) throws IOException {
    for (String line : Files.readAllLines(file)) {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      Instant start = at(w[2]);
      Instant end = w.length > 3 && w[3].contains("T") ? at(w[3]) : null;
      double v = Double.parseDouble(w[w.length - 1].contains("T") ? "0" : w[w.length - 1]);
      Metadata m = new Metadata.Builder().build();
      Record r;
      switch (w[1]) {
        case "sleep": r = new SleepSessionRecord.Builder(m, start, end).build(); break;
        case "steps": r = new StepsRecord.Builder(m, start, end, (long) v).build(); break;
        case "exercise": r = new ExerciseSessionRecord.Builder(m, start, end, ExerciseSessionType.EXERCISE_SESSION_TYPE_OTHER_WORKOUT).build(); break;
        case "water": r = new HydrationRecord.Builder(m, start, end, Volume.fromLiters(v / 1000)).build(); break;
        case "weight": r = new WeightRecord.Builder(m, start, Mass.fromGrams(v * 1000)).build(); break;
        case "hrv": r = new HeartRateVariabilityRmssdRecord.Builder(m, start, v).build(); break;
        case "resting_hr": r = new RestingHeartRateRecord.Builder(m, start, (long) v).build(); break;
        case "body_fat": r = new BodyFatRecord.Builder(m, start, Percentage.fromValue(v)).build(); break;
        case "spo2": r = new OxygenSaturationRecord.Builder(m, start, Percentage.fromValue(v)).build(); break;
        case "vo2max": r = new Vo2MaxRecord.Builder(m, start, Vo2MaxRecord.Vo2MaxMeasurementMethod.MEASUREMENT_METHOD_OTHER, v).build(); break;
        default: throw new IllegalArgumentException("unknown record kind: " + line);
      }
      put(w[0], r);
    }
  }

  private static Instant at(String dayAndTime) {
    String[] d = dayAndTime.split("T");
    return LocalDate.now().plusDays(Integer.parseInt(d[0])).atTime(LocalTime.parse(d[1]))
        .atZone(ZoneId.systemDefault()).toInstant();
  }

  @Implementation
  protected void insertRecords(List<Record> records, Executor executor,
      OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
    int from = store.size();
    for (Record r : records) put(RuntimeEnvironment.getApplication().getPackageName(), r);
    List<Record> inserted = new ArrayList<>(store.subList(from, store.size()));
    executor.execute(() -> callback.onResult(new InsertRecordsResponse(inserted)));
  }

  /**
   * A record is in range when its (start) time lies in [start, end). A response holds at most the
   * request's page size; its token, where the next page starts, is -1 on the last page.
   */
  @Implementation
  @SuppressWarnings("unchecked")
  protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
      OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    TimeInstantRangeFilter range = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
    List<T> out = new ArrayList<>();
    for (Record r : store) {
      Instant t = time(r);
      if (request.getRecordType().isInstance(r) && !t.isBefore(range.getStartTime()) && t.isBefore(range.getEndTime())) {
        out.add((T) r);
      }
    }
    out.sort((a, b) -> time(a).compareTo(time(b)));
    int from = (int) Math.max(0, filters.getPageToken());
    int to = Math.min(out.size(), from + filters.getPageSize());
    List<T> page = new ArrayList<>(out.subList(from, to));
    executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, to < out.size() ? to : -1)));
  }

  private static Instant time(Record r) {
    return r instanceof IntervalRecord ? ((IntervalRecord) r).getStartTime() : ((InstantRecord) r).getTime();
  }
}
