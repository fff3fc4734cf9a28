package ai.simba.app.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the microphone. On stop() the recorder's output file gets the next bytes of the input
 * audio file, as many as the recording time at the recorder's bit rate gives. With no input named,
 * nothing is written. The input is -Daudio=FILE, or what a test sets.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorder {
  public static File input = System.getProperty("audio") != null ? new File(System.getProperty("audio")) : null;
  // Where the next recording starts reading in the input.
  public static long position;
  // The microphone is held by another app: start() fails, as it does on a device.
  public static boolean busy;

  @RealObject private MediaRecorder real;
  private int bitRate;
  private long startedAt;

  @Implementation
  protected void setAudioEncodingBitRate(int bitRate) {
    this.bitRate = bitRate;
  }

  @Implementation
  protected void start() {
    if (busy) throw new IllegalStateException("start failed: the microphone is busy");
    startedAt = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void stop() throws IOException {
    if (input == null) return;
    byte[] audio = new byte[(int) ((SystemClock.uptimeMillis() - startedAt) * bitRate / 8000)];
    int n;
    try (RandomAccessFile in = new RandomAccessFile(input, "r")) {
      in.seek(position);
      n = Math.max(0, in.read(audio));
    }
    position += n;
    try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(real, "mPath"), true)) {
      out.write(audio, 0, n);
    }
  }
}
