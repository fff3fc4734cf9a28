package ai.simba.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered BEFORE super.onCreate() so the bridge
    // picks them up when the page loads.
    registerPlugin(SimbaRecorderPlugin.class);
    registerPlugin(SimbaSmsPlugin.class);
    registerPlugin(SimbaHealthPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Keep the screen on WHILE a meeting is recording; cleared as soon as
    // recording has stopped.
    try {
      // Read only when the activity resumes. The flag is not updated while the activity stays in
      // front.
      if (RecorderFgService.RECORDING.get()) {
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    } catch (Exception ignored) {}
  }
}
