/*
 * Turns each active subscription that SubscriptionManager reports into a Sim holding its
 * subscription id, which Sim.sendSMS uses to pick that subscription's SmsManager. getInstance
 * builds a new Telephony on each call, keeping only the context.
 */
package com.renlenor.otg_verify.Sim;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : Telephony gives a Sim for each active SIM subscription of the device.
 */
public class Telephony {
    private Context context;

    private Telephony(Context context) {
        this.context = context;
    }

    public static Telephony getInstance(Context context) {
        return new Telephony(context);
    }

    public List<Sim> getAllSim() {
        List<Sim> sims = new ArrayList<Sim>();
        List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        // A null list, as when no subscription info is available, gives an empty list.
        if (subscriptionInfoList != null) {
            for (SubscriptionInfo subInfo : subscriptionInfoList) {
                sims.add(new Sim(subInfo.getSubscriptionId()));
            }
        }
        return sims;
    }
}
