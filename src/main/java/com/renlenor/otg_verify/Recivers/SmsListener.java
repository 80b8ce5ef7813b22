/*
 * Checks each incoming SMS against the code and number that the field stores in the static
 * Variables. On a match it dismisses the shared progress dialog and sends INTENT_BROADCAST with
 * IS_VERIFY true.
 */
package com.renlenor.otg_verify.Recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.renlenor.otg_verify.Utility.Variables;

/**
 * Description : SmsListener hears incoming SMS, and reports the verification when the number typed
 * sends back the unique verification code.
 */
public class SmsListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // An empty code means no verification is waiting, and it must be refused here because
        // every body contains the empty string.
        if (messages == null || messages.length == 0 || Variables.uniqueCode.equals("")) {
            return;
        }
        String sender = messages[0].getOriginatingAddress();
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        // endsWith lets a sender such as +919876543210 match a typed 9876543210. The bodies of all
        // parts were joined first, so a code split across parts of a long SMS is still found.
        if (sender != null && sender.endsWith(Variables.mobileNumber) && body.toString().contains(Variables.uniqueCode)) {
            if (Variables.progressDialog != null) {
                Variables.progressDialog.dismiss();
            }
            Intent verified = new Intent(Variables.INTENT_BROADCAST);
            verified.putExtra(Variables.IS_VERIFY, true);
            context.sendBroadcast(verified);
        }
    }
}
