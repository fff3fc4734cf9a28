/*
 * Declares BootReceiver, which adds nothing and inherits all its behaviour from SmsReceiver.
 */
package ai.simba.app;

public class BootReceiver extends SmsReceiver {}
