package com.renlenor.otg_verify.Sim;

import android.content.Context;
import android.telephony.SmsManager;

/**
 * Description : Sim is one SIM subscription, that sends SMS through its own SmsManager.
 */
public class Sim {
    private int subscriptionId;

    /**
     * Package-private, so a Sim is only made by Telephony.getAllSim.
     */
    Sim(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void sendSMS(Context context, String number, String message) {
        // The subscription's own manager makes the SMS leave through the chosen SIM rather than
        // the default one.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
        smsManager.sendTextMessage(number, null, message, null, null);
    }
}
