package ai.simba.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.getcapacitor.JSObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands each incoming SMS to SimbaSmsPlugin as {from, body, receivedAt}. The parts of a long
 * message arrive together in one broadcast and are joined per sender, in order.
 */
public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // null when the intent carries no PDUs (e.g. BOOT_COMPLETED): nothing to hand on.
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    if (parts == null) return;
    Map<String, JSObject> bySender = new LinkedHashMap<>();
    for (SmsMessage part : parts) {
      if (part == null) continue;
      JSObject sms = bySender.get(part.getOriginatingAddress());
      if (sms == null) {
        sms = new JSObject()
          .put("from", part.getOriginatingAddress())
          .put("body", "")
          .put("receivedAt", part.getTimestampMillis());
        bySender.put(part.getOriginatingAddress(), sms);
      }
      sms.put("body", sms.getString("body") + part.getMessageBody());
    }
    for (JSObject sms : bySender.values()) SimbaSmsPlugin.deliver(context, sms);
  }
}
