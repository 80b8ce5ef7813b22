/*
 * Hosts the verifying field as the whole screen. onCreate applies an AppCompat light theme, builds
 * one OTGMobVerifyEditText with the fixed client id and secret, and registers a listener that
 * prints each result and keeps it in verified.
 */
package com.renlenor.otg_verify.example;

import android.app.Activity;
import android.os.Bundle;

import com.renlenor.otg_verify.View.OTGMobVerifyEditText;
import com.renlenor.otg_verify.View.OnOtgResponseReceiveListener;

/**
 * Example host app: an Activity with a Theme.AppCompat theme that holds the verifying field.
 */
public class ExampleActivity extends Activity {
    public static final String CLIENT_ID = "example-client";
    public static final String CLIENT_SECRET = "example-secret";
    OTGMobVerifyEditText mobileNumber;
    /**
     * Boxed so it stays null until the first result arrives; VerifyExample treats null as still
     * waiting.
     */
    Boolean verified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before the field is built, because the field's
        // confirmation dialog is an AppCompat AlertDialog, which needs an AppCompat theme on its
        // context.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        mobileNumber = new OTGMobVerifyEditText(this);
        mobileNumber.setClientId(CLIENT_ID);
        mobileNumber.setClientSecret(CLIENT_SECRET);
        mobileNumber.setOnOtgResponseReceiveListener(new OnOtgResponseReceiveListener() {
            @Override
            public void onOtgResponseReceive(boolean isVerified) {
                System.out.println("Verified: " + isVerified);
                verified = isVerified;
            }
        });
        setContentView(mobileNumber);
    }
}
