/*
 * Runs SimbaRecorder through Page against MeetingNotesServer on loopback, with ShadowMediaRecorder
 * feeding the capture from a file of 200 000 seeded random bytes, so each uploaded segment can be
 * compared byte for byte. The server is started with token tok and stores each chunk under
 * notes/m1 as epoch-seq.m4a. rec is the service's queue folder, and rec/acked holds the files
 * already uploaded. page.advance moves the clock so that segment rotation, uploads and the
 * service's own stop take place.
 */
package ai.simba.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.simba.app.stubs.MeetingNotesServer;
import ai.simba.app.stubs.Page;
import ai.simba.app.stubs.ShadowMediaRecorder;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
  private final Page page = new Page();
  private final File rec = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
  private final byte[] audio = new byte[200_000];
  private File notes;
  private HttpServer server;
  private String config;

  @Before
  public void setUp() throws Exception {
    new Random(1).nextBytes(audio);
    ShadowMediaRecorder.input = File.createTempFile("mic", ".raw");
    // The shadow's fields and RecorderFgService's LAST_ERROR are static, so each test resets them
    // before the page starts.
    ShadowMediaRecorder.position = 0;
    ShadowMediaRecorder.busy = false;
    Files.write(ShadowMediaRecorder.input.toPath(), audio);
    notes = Files.createTempDirectory("notes").toFile();
    // Port 0 takes any free port; config is the apiBase and jwt JSON fragment that each call
    // splices into its options.
    server = MeetingNotesServer.start(0, notes, "tok");
    config = "\"apiBase\": \"http://localhost:" + server.getAddress().getPort() + "\", \"jwt\": \"tok\"";
    RecorderFgService.LAST_ERROR = null;
    page.start();
  }

  @After
  public void tearDown() {
    page.stop();
    server.stop(0);
  }

  private JSONObject status() throws Exception {
    return page.call("SimbaRecorder", "status", "{}").getJSONObject("data");
  }

  private byte[] stored(String name) throws Exception {
    // Matches by suffix and requires exactly one file, so "-0.m4a" finds the segment with sequence
    // 0 whatever its epoch.
    File[] meeting = new File(notes, "m1").listFiles((dir, n) -> n.endsWith(name));
    assertEquals(name, 1, meeting.length);
    return Files.readAllBytes(meeting[0].toPath());
  }

  private int queued() {
    // Counts only files left directly in the queue folder; list is null until the folder exists,
    // and that counts as 0.
    String[] files = rec.list((dir, n) -> n.endsWith(".m4a"));
    return files == null ? 0 : files.length;
  }

  private void queue(String name) throws Exception {
    rec.mkdirs();
    Files.write(new File(rec, name).toPath(), new byte[] {1, 2, 3});
  }

  @Test
  public void recordingRotatesSegmentsAndUploadsThemWithTheBearer() throws Exception {
    page.call("SimbaRecorder", "start", "{\"meetingId\": \"m1\", " + config + "}");
    // 48 000 bits/s × 8 s ÷ 8 gives 48 000 bytes per segment; 17 s covers the rotations at 8 and
    // 16 s with a second to spare.
    page.advance(17);
    // 8 s at 48 kbps each
    assertArrayEquals(Arrays.copyOfRange(audio, 0, 48_000), stored("-0.m4a"));
    assertArrayEquals(Arrays.copyOfRange(audio, 48_000, 96_000), stored("-1.m4a"));
    JSONObject s = status();
    assertTrue(s.getBoolean("recording"));
    assertEquals(2, s.getInt("segmentsWritten"));
  }

  @Test
  public void aCaptureThatCannotRestartEndsAndTheNextStartRecords() throws Exception {
    page.call("SimbaRecorder", "start", "{\"meetingId\": \"m1\", " + config + "}");
    // With busy set, the rotation at 8 s cannot restart capture, so recording has ended by 9 s.
    ShadowMediaRecorder.busy = true;
    page.advance(9);
    assertFalse(status().getBoolean("recording"));
    ShadowMediaRecorder.busy = false;
    page.call("SimbaRecorder", "start", "{\"meetingId\": \"m1\", " + config + "}");
    page.advance(9);
    JSONObject s = status();
    assertTrue(s.getBoolean("recording"));
    assertEquals(1, s.getInt("segmentsWritten"));
  }

  @Test
  public void stopUploadsTheLastSegmentAndTheServiceStopsItself() throws Exception {
    page.call("SimbaRecorder", "start", "{\"meetingId\": \"m1\", " + config + "}");
    page.advance(4);
    page.call("SimbaRecorder", "stop", "{}");
    page.advance(4);
    // Four seconds at 48 kbps is 24 000 bytes, the short last segment that stop uploads.
    assertArrayEquals(Arrays.copyOfRange(audio, 0, 24_000), stored("-0.m4a"));
    JSONObject s = status();
    assertFalse(s.getBoolean("recording"));
    assertEquals(0, s.getInt("pending"));
    assertTrue(s.getLong("lastAckAt") > 0);
    // Page drops a service once it has stopped itself, so an empty map means the service ended on
    // its own.
    assertTrue(page.services.isEmpty());
  }

  @Test
  public void flushUploadsTheQueueWithoutRecordingAndSweepsOldAcks() throws Exception {
    // The queued name carries meeting m1, epoch 42 and sequence 3, which the server stores as
    // 42-3.m4a.
    queue("m1__0000000000042-000003.m4a");
    File acked = new File(rec, "acked");
    acked.mkdirs();
    File old = new File(acked, "old.m4a");
    File recent = new File(acked, "recent.m4a");
    assertTrue(old.createNewFile() && recent.createNewFile());
    // Sets the file's time eight days back, in milliseconds; the sweep removes this file and keeps
    // the new one.
    old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
    page.call("SimbaRecorder", "flush", "{" + config + "}");
    page.advance(1);
    assertArrayEquals(new byte[] {1, 2, 3}, stored("42-3.m4a"));
    assertTrue(new File(acked, "m1__0000000000042-000003.m4a").exists());
    assertFalse(old.exists());
    assertTrue(recent.exists());
    assertFalse(status().getBoolean("recording"));
  }

  @Test
  public void aRefusedUploadStaysQueuedAndCounted() throws Exception {
    queue("m1__0000000000042-000003.m4a");
    // A stale bearer makes the server answer 401, so nothing is stored and the file stays queued.
    page.call("SimbaRecorder", "flush", "{" + config.replace("tok", "stale") + "}");
    page.advance(1);
    assertFalse(new File(notes, "m1").exists());
    assertTrue(new File(rec, "m1__0000000000042-000003.m4a").exists());
    JSONObject s = status();
    assertEquals(1, s.getInt("pending"));
    // The one queued file counts as 8 seconds, though it holds only 3 bytes.
    assertEquals(8, s.getInt("pendingSeconds"));
  }

  @Test
  public void zeroByteSegmentsAreDeletedUnsent() throws Exception {
    // With no input file, the capture writes empty segments.
    ShadowMediaRecorder.input = null;
    page.call("SimbaRecorder", "start", "{\"meetingId\": \"m1\", " + config + "}");
    page.advance(9);
    page.call("SimbaRecorder", "stop", "{}");
    page.advance(4);
    assertFalse(new File(notes, "m1").exists());
    assertEquals(0, queued());
  }

  @Test
  public void aRestartWithANullIntentRecordsNothing() {
    // The service is built directly with Robolectric, outside Page, so only this onStartCommand
    // reaches it.
    ServiceController<RecorderFgService> service = Robolectric.buildService(RecorderFgService.class).create();
    // as Android restarts a sticky service
    service.get().onStartCommand(null, 0, 1);
    service.destroy();
    assertFalse(RecorderFgService.RECORDING.get());
    assertTrue(RecorderFgService.LAST_ERROR.contains("capture was not resumed"));
    assertEquals(0, queued());
  }
}
