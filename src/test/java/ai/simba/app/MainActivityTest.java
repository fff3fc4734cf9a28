/*
 * Checks that MainActivity's bridge loads the three plugins, and that each onResume sets
 * FLAG_KEEP_SCREEN_ON while RecorderFgService.RECORDING is true and clears it otherwise.
 */
package ai.simba.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;

import ai.simba.app.stubs.Page;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Page page = new Page();

  @After
  public void tearDown() {
    page.stop();
  }

  @Test
  public void startsWithThePluginsAndKeepsTheScreenOnWhileRecording() throws Exception {
    MainActivity activity = page.start();
    for (String plugin : new String[] {"SimbaRecorder", "SimbaSms", "SimbaHealth"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    // RECORDING is static, so the test sets it back to false at the end and leaves no state behind
    // for other tests.
    RecorderFgService.RECORDING.set(true);
    activity.onResume();
    // The mask isolates this one flag from the window's other flags.
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    RecorderFgService.RECORDING.set(false);
    activity.onResume();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
