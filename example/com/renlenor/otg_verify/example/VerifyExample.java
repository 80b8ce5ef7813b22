/*
 * Drives ExampleActivity end to end on Robolectric's main looper against a DirectoryServer on the
 * loopback address. The server gets its client and directory entries before start(), and
 * permissions and the phone's identity are in place before any digit is typed. After the
 * confirmation is accepted, the loop hands each SMS the app sends to OWN_NUMBER back to it as
 * incoming. It stops when verified is set or 40 seconds pass.
 */
package com.renlenor.otg_verify.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.renlenor.otg_verify.stubs.DirectoryServer;
import com.renlenor.otg_verify.stubs.PhoneNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs the example under Robolectric: mvn test -Dtest=VerifyExample -Dnumber=NUMBER.
 * The user types NUMBER and presses Verify; the stand-in directory knows DIRECTORY_NUMBER with this
 * phone's SIM; the phone network brings an SMS to the phone's own number, OWN_NUMBER, back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyExample {
    static final String DIRECTORY_NUMBER = "9876543210";
    static final String OWN_NUMBER = "9123456780";
    static final String SIM_SERIAL = "89910000000000000017";
    static final String IMEI = "356938035643809";

    @Test
    public void run() throws Exception {
        DirectoryServer server = new DirectoryServer();
        server.addClient(ExampleActivity.CLIENT_ID, ExampleActivity.CLIENT_SECRET);
        server.addNumber(DIRECTORY_NUMBER, SIM_SERIAL);
        server.start();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_COARSE_LOCATION);

        ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setSimSerialNumber(SIM_SERIAL);
        phone.setDeviceId(IMEI);
        phone.setLine1Number(OWN_NUMBER);
        phone.setNetworkCountryIso("in");

        // Without -Dnumber the typed number is OWN_NUMBER, which the directory doesn't hold, so
        // the code goes out by SMS and comes back through the loop. With -Dnumber=9876543210 the
        // directory answers and no SMS is sent. Any other number gets an SMS that is never
        // relayed, and the field answers false after its 30-second wait, inside the 40-second
        // deadline.
        for (char digit : System.getProperty("number", OWN_NUMBER).toCharArray()) {
            activity.mobileNumber.getText().append(digit);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        long deadline = System.currentTimeMillis() + 40000;
        while (activity.verified == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null) {
                // Cleared so the same message isn't relayed again on the next pass.
                sms.clearLastSentTextMessageParams();
                if (sent.getDestinationAddress().equals(OWN_NUMBER)) {
                    // The +91 prefix still matches, since SmsListener only checks that the sender
                    // ends with the typed number.
                    PhoneNetwork.deliver(application, "+91" + OWN_NUMBER, sent.getText());
                }
            }
            Thread.sleep(20);
        }
        server.stop();
    }
}
