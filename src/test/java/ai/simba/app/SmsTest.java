/*
 * Sends SMS broadcasts through Page and checks what reaches the page as smsReceived events. The
 * cases are the sender, text and time of a message, a message kept while no bridge ran, a boot
 * broadcast that hands on nothing, and a two-part message arriving as one text. A listener's
 * events come back under the callbackId of its addListener call.
 */
package ai.simba.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.simba.app.stubs.Page;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
  private final Page page = new Page();

  @After
  public void tearDown() {
    page.stop();
  }

  private List<JSONObject> received() throws Exception {
    // Adding the listener after the SMS also checks that retained events reach a late listener.
    String listener = page.send("SimbaSms", "addListener", "{\"eventName\": \"smsReceived\"}");
    return page.answers(listener);
  }

  @Test
  public void anSmsReachesThePageWithItsSenderTextAndTime() throws Exception {
    page.start();
    String listener = page.send("SimbaSms", "addListener", "{\"eventName\": \"smsReceived\"}");
    page.sms("+15550001", "Hello there");
    List<JSONObject> events = page.answers(listener);
    assertEquals(1, events.size());
    JSONObject sms = events.get(0).getJSONObject("data");
    assertEquals("+15550001", sms.getString("from"));
    assertEquals("Hello there", sms.getString("body"));
    // receivedAt comes from the PDU's time stamp, which holds whole seconds, so it is compared
    // within a minute.
    assertTrue(Math.abs(sms.getLong("receivedAt") - System.currentTimeMillis()) < 60_000);
  }

  @Test
  public void anSmsReceivedWithNoBridgeIsKeptUntilThePageListens() throws Exception {
    // Before page.start no plugin is active, so the message goes to the app's preferences and is
    // emitted on load.
    page.sms("+15550001", "While you were away");
    page.start();
    List<JSONObject> events = received();
    assertEquals(1, events.size());
    assertEquals("While you were away", events.get(0).getJSONObject("data").getString("body"));
  }

  @Test
  public void aBootHandsOnNothing() throws Exception {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    page.start();
    assertEquals(0, received().size());
  }

  @Test
  public void aMessageInTwoPartsArrivesAsOneText() throws Exception {
    // The text's 93 characters exceed the 70 of one UCS-2 part, so Page sends it as parts of 67
    // and 26.
    String text = "This message is longer than one SMS can carry, so the phone's radio delivers it in two parts.";
    page.start();
    String listener = page.send("SimbaSms", "addListener", "{\"eventName\": \"smsReceived\"}");
    page.sms("+15550001", text);
    List<JSONObject> events = page.answers(listener);
    assertEquals(1, events.size());
    assertEquals(text, events.get(0).getJSONObject("data").getString("body"));
  }
}
