/*
 * Exercises OTGMobVerifyEditText on Robolectric against a DirectoryServer on the loopback address,
 * with shadowed telephony, SMS, location, geocoder and subscription services. setUp resets the
 * static Variables, starts the server knowing client and secret, grants permissions and gives the
 * phone a SIM serial, IMEI and country before any field exists. Each test builds a field with
 * field() and types with type() or verify(). It then polls with await(), which keeps running the
 * main looper so posted callbacks fire, and checks the listener's answers, the server's requests,
 * the SMS sent and the Variables left behind.
 */
package com.renlenor.otg_verify.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenor.otg_verify.Utility.Variables;
import com.renlenor.otg_verify.stubs.DirectoryServer;
import com.renlenor.otg_verify.stubs.PhoneNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OTGMobVerifyEditTextTest {
    private static final String NUMBER = "9876543210";
    private static final String SIM_SERIAL = "89910000000000000017";
    private static final String IMEI = "356938035643809";

    /** A geocoder whose nearest address to a point lies at that point. */
    @Implements(Geocoder.class)
    public static class ShadowPointGeocoder {
        /**
         * Set by each lookup, so a test can check that the lookup ran off the main thread.
         */
        static Thread lookupThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            lookupThread = Thread.currentThread();
            // The address carries the queried coordinates unchanged, so the fix and the address
            // give the same latitude and longitude.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    private final DirectoryServer server = new DirectoryServer();
    /**
     * Thread-safe lists, since the test thread reads them while the listener may run on another
     * thread. answerThreads keeps each caller's thread for the timeout test.
     */
    private final List<Boolean> answers = new CopyOnWriteArrayList<>();
    private final List<Thread> answerThreads = new CopyOnWriteArrayList<>();
    private Activity activity;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() throws Exception {
        // Variables holds static state that outlives a test, such as the expired token one test
        // stores, so it is cleared before any field is built.
        Variables.ACCESS_TOKEN = "";
        Variables.uniqueCode = "";
        Variables.mobileNumber = "";
        Variables.latitude = 0.0;
        Variables.longitude = 0.0;
        Variables.progressDialog = null;
        server.addClient("client", "secret");
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The default SmsManager is shared by every test, so an SMS left from an earlier test
        // would satisfy awaitSms or break an assertNull.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        // Set before any field is created; the verify request carries this serial, this IMEI and
        // the country.
        phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setSimSerialNumber(SIM_SERIAL);
        phone.setDeviceId(IMEI);
        phone.setNetworkCountryIso("in");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Setting the field as content view attaches it. smsCodeFromTheNumberVerifiesIt shows that the
     * field's broadcast receiver is registered only while it is attached.
     */
    private OTGMobVerifyEditText field(String clientSecret) {
        OTGMobVerifyEditText field = new OTGMobVerifyEditText(activity);
        field.setClientId("client");
        field.setClientSecret(clientSecret);
        field.setOnOtgResponseReceiveListener(answer -> {
            answers.add(answer);
            answerThreads.add(Thread.currentThread());
        });
        activity.setContentView(field);
        return field;
    }

    /**
     * Appends one key at a time so the field sees each one, then runs the main looper so a dialog
     * it posted gets shown. The result is the latest dialog, which may be an older one, or null if
     * typing raised none.
     */
    private AlertDialog type(OTGMobVerifyEditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void verify(OTGMobVerifyEditText field) {
        type(field, NUMBER).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns at the deadline without failing, so the assertions after it decide the outcome.
     * await(() -> false, ms) is a plain wait of ms that still runs posted work. The final idle
     * runs anything posted after the last check.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject verifyRequest() throws Exception {
        // Expects the token request at index 0 and the verify request at index 1.
        await(() -> server.received.size() >= 2, 10000);
        DirectoryServer.Received request = server.received.get(1);
        assertEquals("/api/directory/verify/", request.path);
        return new JSONObject(request.body);
    }

    private static ShadowSmsManager.TextSmsParams awaitSms(SmsManager smsManager) throws InterruptedException {
        await(() -> shadowOf(smsManager).getLastSentTextMessageParams() != null, 10000);
        return shadowOf(smsManager).getLastSentTextMessageParams();
    }

    @Test
    public void numberEntryTakesDigitsOnlyUpToTheSetLength() {
        OTGMobVerifyEditText field = field("secret");
        // The letters and the dash are dropped, so 98a7-6 keeps 9876. The next ten digits fill
        // only six places, giving the ten-digit NUMBER.
        type(field, "98a7-6");
        assertEquals("9876", field.getText().toString());
        type(field, "5432101234");
        assertEquals(NUMBER, field.getText().toString());

        field.setText("");
        // Cleared first. With the length set to five, typing 1234567 keeps 12345.
        field.setMobileNumberLength(5);
        type(field, "1234567");
        assertEquals("12345", field.getText().toString());
    }

    @Test
    public void fullNumberAsksForConfirmationAndCancelSendsNothing() throws Exception {
        AlertDialog dialog = type(field("secret"), NUMBER);
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("You have entered " + NUMBER + ". "));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Half a second with the looper running, to show that nothing is sent after Cancel.
        await(() -> false, 500);
        assertFalse(dialog.isShowing());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void verifyWithoutClientCredentialsToastsAndSendsNothing() throws Exception {
        verify(field(""));
        await(() -> false, 500);
        assertEquals("Client Id & Client Secret nor provided", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void refusedClientOrTokenGivesFalse() throws Exception {
        // With a wrong secret the server answers 401 to the token request and the field answers
        // false once. No verify request follows, as the loop over every request checks.
        verify(field("wrong"));
        await(() -> !answers.isEmpty(), 10000);
        assertEquals("/oauth/token", server.received.get(0).path);
        for (DirectoryServer.Received request : server.received) {
            assertEquals("/oauth/token", request.path);
        }
        assertEquals(Arrays.asList(false), answers);

        // A stored token is used without asking for a new one. The last request is a verify
        // request, the server refuses the unknown token, and the field answers a second false.
        Variables.ACCESS_TOKEN = "expired";
        verify(field("secret"));
        await(() -> answers.size() > 1, 10000);
        assertEquals("/api/directory/verify/", server.received.get(server.received.size() - 1).path);
        assertEquals(Arrays.asList(false, false), answers);
    }

    @Test
    public void numberInTheDirectoryIsVerifiedThroughIt() throws Exception {
        // Binding NUMBER to the phone's serial makes the directory answer success true, which
        // gives true with no SMS sent.
        server.addNumber(NUMBER, SIM_SERIAL);
        verify(field("secret"));
        JSONObject request = verifyRequest();
        await(() -> !answers.isEmpty(), 10000);

        String tokenRequest = server.received.get(0).body;
        assertTrue(tokenRequest.contains("grant_type=client_credentials"));
        assertTrue(tokenRequest.contains("client_id=client"));
        assertTrue(tokenRequest.contains("client_secret=secret"));
        // The token the server issued is kept in Variables and sent in the access_token header.
        assertEquals(Variables.ACCESS_TOKEN, server.received.get(1).accessToken);
        assertEquals(NUMBER, request.getString("mobileNumber"));
        assertEquals(SIM_SERIAL, request.getString("simId"));
        assertEquals(IMEI, request.getString("imeiNumber"));
        // The country ISO, set as in, arrives upper-cased.
        assertEquals("IN", request.getString("countryCode"));
        assertEquals(Arrays.asList(true), answers);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    @Config(shadows = ShadowPointGeocoder.class)
    public void lastKnownLocationGoesInTheVerifyRequest() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        OTGMobVerifyEditText field = field("secret");
        // The location is read when the field is created, so the coordinates are awaited before
        // verifying.
        await(() -> Variables.longitude != 0.0, 5000);
        assertNotEquals(Looper.getMainLooper().getThread(), ShadowPointGeocoder.lookupThread);
        verify(field);
        JSONObject request = verifyRequest();
        assertEquals(12.97, request.getDouble("locationLat"), 1e-9);
        assertEquals(77.59, request.getDouble("locationLng"), 1e-9);
    }

    @Test
    public void smsCodeFromTheNumberVerifiesIt() throws Exception {
        OTGMobVerifyEditText field = field("secret");
        field.setSmsMessage("Welcome to Acme");
        // A 115-character text isn't taken. The SMS below still starts with the earlier Welcome to
        // Acme, followed by a full stop, a new line and a six-digit code.
        field.setSmsMessage(new String(new char[115]).replace('\0', 'x'));
        verify(field);
        ShadowSmsManager.TextSmsParams sms = awaitSms(SmsManager.getDefault());
        assertEquals(NUMBER, sms.getDestinationAddress());
        assertTrue(sms.getText().matches("Welcome to Acme\\.\nYour Unique Verification Code is \\d{6}"));
        // The shared progress dialog stays up while the reply is awaited.
        assertTrue(Variables.progressDialog.isShowing());

        String code = sms.getText().substring(sms.getText().length() - 6);
        // The right text from another number, then the right number with a different six-digit
        // code; neither gives an answer.
        PhoneNetwork.deliver(activity, "9123456780", sms.getText());
        PhoneNetwork.deliver(activity, NUMBER, sms.getText().replace(code, code.equals("111111") ? "222222" : "111111"));
        await(() -> false, 500);
        assertTrue(answers.isEmpty());

        // Replacing the content view detaches the field, which removes its INTENT_BROADCAST
        // receiver. Setting the field back registers the receiver again.
        activity.setContentView(new TextView(activity));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Variables.INTENT_BROADCAST)).isEmpty());
        activity.setContentView(field);
        // The +91 prefix still matches, because only the end of the sender is compared.
        PhoneNetwork.deliver(activity, "+91" + NUMBER, sms.getText());
        await(() -> !answers.isEmpty(), 5000);
        assertEquals(Arrays.asList(true), answers);
        assertFalse(Variables.progressDialog.isShowing());
    }

    @Test
    public void noMatchingSmsWithin30SecondsGivesFalse() throws Exception {
        verify(field("secret"));
        awaitSms(SmsManager.getDefault());
        // Waits past the field's 30-second limit. The single false must arrive on the main thread.
        await(() -> !answers.isEmpty(), 40000);
        assertEquals(Arrays.asList(false), answers);
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), answerThreads);
    }

    @Test
    public void secondSimIsOfferedAndVerifiesAndSendsThroughIt() throws Exception {
        // Two subscriptions, ids 1 and 2 in slots 0 and 1, each with its own carrier name and
        // ICCID, plus one IMEI per slot.
        SubscriptionInfo first = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                .setSimSlotIndex(0).setCarrierName("Carrier One").setIccId(SIM_SERIAL).buildSubscriptionInfo();
        SubscriptionInfo second = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2)
                .setSimSlotIndex(1).setCarrierName("Carrier Two").setIccId("89910000000000000025").buildSubscriptionInfo();
        shadowOf(activity.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(first, second);
        phone.setDeviceId(0, IMEI);
        phone.setDeviceId(1, "356938035643817");

        verify(field("secret"));
        // With these two SIMs the field shows a list dialog of carrier names in slot order.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000);
        ListView providers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Carrier One", providers.getAdapter().getItem(0));
        assertEquals("Carrier Two", providers.getAdapter().getItem(1));
        // Picking the second carrier puts that SIM's ICCID and the slot-1 IMEI in the request. The
        // SMS then goes out only through subscription 2's SmsManager.
        shadowOf(providers).performItemClick(1);

        JSONObject request = verifyRequest();
        assertEquals("89910000000000000025", request.getString("simId"));
        assertEquals("356938035643817", request.getString("imeiNumber"));
        assertEquals(NUMBER, awaitSms(SmsManager.getSmsManagerForSubscriptionId(2)).getDestinationAddress());
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams());
    }
}
