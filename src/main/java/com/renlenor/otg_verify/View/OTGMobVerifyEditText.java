/*
 * Phone-number input field that runs a verification flow once a full number is typed. Typing the
 * last allowed digit opens a confirmation dialog. Confirming fetches an OAuth token if none is
 * cached, then picks a SIM, asking the user when two or more are active. It then posts the number,
 * SIM id, device id, country and last location to the verify endpoint. A success reports true; a
 * refusal falls back to texting a six-digit code and waiting up to 30 seconds for a result
 * broadcast. The flag isResultSentFromLib, reset at each confirmation, lets only the first guarded
 * result reach the listener.
 */
package com.renlenor.otg_verify.View;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renlenor.otg_verify.Model.SimDetails;
import com.renlenor.otg_verify.Recivers.SmsListener;
import com.renlenor.otg_verify.Sim.Sim;
import com.renlenor.otg_verify.Sim.Telephony;
import com.renlenor.otg_verify.SupportingFiles.TelephonyInfo;
import com.renlenor.otg_verify.Utility.Variables;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : OTGMobVerifyEditText is a EditText with mobile number no verification feature.
 */
public class OTGMobVerifyEditText extends AppCompatEditText implements TextWatcher {
    /**
     * Set by simCardDetection or just before each verify call. mobileNumberVerification reads it
     * for the country code, so it must be non-null by then.
     */
    TelephonyManager tMgr;
    Context context;
    private OnOtgResponseReceiveListener mOnOtgResponseReceiveListener;
    private SmsListener smsListener;
    /**
     * One entry per active subscription, in the order the system returned them. The SIM dialog's
     * clicked position indexes straight into this list. It stays empty on API 22 and below.
     */
    ArrayList<SimDetails> simDetailses;
    int timer30SecCount = 0;
    private int LENGTH_OF_MOBILE_NUMBER = 10;
    private String SMS_MESSAGE = "";
    /**
     * Position of the chosen SIM, kept as a string. "0" sends the SMS through the default
     * SmsManager; any other value selects that position in Telephony's SIM list.
     */
    private String SIM_PREFERED = "0";
    private String CLIENT_ID = "";
    private String CLIENT_SECRET = "";
    /**
     * Set once a result reaches the listener from the server reply, the broadcast receiver or the
     * timeout, so any later one is dropped. It is reset on each Verify click.
     */
    private boolean isResultSentFromLib = false;
    private TelephonyInfo telephonyInfo;
    /**
     * Field initializers run only after the superclass constructor returns. So a text change fired
     * inside that constructor sees false here and opens no dialog.
     */
    private boolean isInitialized = false;
    private ProgressDialog dialog;
    private IncomingReceiver receiver;
    private Timer verificationTimer;
    private LocationManager locationManager;
    /**
     * Created by whichever request runs first, then reused for both the token call and the verify
     * call.
     */
    private RequestQueue queue;

    //  ----------------  Constructor Start----------- //
    public OTGMobVerifyEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public OTGMobVerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public OTGMobVerifyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
    //  ----------------  Constructor end----------- //

    /**
     * @description : It is used to register the verification result receiver and initialize SDK.
     */
    public void init() {
        isInitialized = true;
        // A fresh list on each init call, so calling init again rebuilds the SIM details instead
        // of appending them twice.
        simDetailses = new ArrayList<SimDetails>();
        simDetailses.clear();
        setInputType(InputType.TYPE_CLASS_PHONE);
        setInputFilter();
        // Subscription details are read only above API 22. On older releases the list stays empty,
        // and simSelectionForApi uses the default SIM.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            simCardDetection();
        }
        // Starts the background lookup early so coordinates may be ready when a request is built.
        // Until then they stay 0.0.
        getLocation();
        // The receivers are only created here; they are registered when the view is attached to a
        // window.
        receiver = new IncomingReceiver();
        smsListener = new SmsListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on the application context, the same context onDetachedFromWindow unregisters
        // from. A result broadcast or SMS arriving while the view is detached is not received.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Variables.INTENT_BROADCAST));
        context.getApplicationContext().registerReceiver(smsListener, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. These
        // calls therefore rely on each detach following an attach.
        context.getApplicationContext().unregisterReceiver(receiver);
        context.getApplicationContext().unregisterReceiver(smsListener);
        super.onDetachedFromWindow();
    }

    //  ---------  Properties ------------  //
    /**
     * @description: Set fixed length of mobile number that a user can enter in EditText.
     * @param lenght: lenght value that restrict user to enter mobile number upto length value.
     */
    public void setMobileNumberLength(int lenght) {
        // Rebuilds the filters so the new cap takes effect at once. The same value also decides
        // when onTextChanged opens the dialog.
        this.LENGTH_OF_MOBILE_NUMBER = lenght;
        setInputFilter();
    }

    /**
     * Accepts a prefix of at most 114 characters and appends a period and a newline; longer text
     * is ignored and the old prefix kept. With the fixed 39-character code line, the SMS body is
     * at most 114 + 2 + 39 = 155 characters. A null message throws NullPointerException.
     */
    public void setSmsMessage(String message) {
        if (message.length() < 115) {
            this.SMS_MESSAGE = message;
            this.SMS_MESSAGE += ".\n";
        }
    }

    public void setInputFilter() {
        // The digit filter runs first, then the length cap. The cap makes the text reach
        // LENGTH_OF_MOBILE_NUMBER exactly on the last digit typed.
        setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(LENGTH_OF_MOBILE_NUMBER)});
    }

    @Override
    public Editable getText() {
        return super.getText();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    //  ---------  TextWatcher ------------  //
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.v("PrintLn", s.toString());
        // Fires whenever the length equals the cap, for example on the tenth digit with the
        // default of 10. It fires again if a digit is deleted and retyped.
        if (s.toString().length() == LENGTH_OF_MOBILE_NUMBER) {
            verifyAlert(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    //  ---------  InputFilter ------------   accept only digits in editText
    InputFilter filter = new InputFilter() {
        // Rejects the whole insertion if any inserted character is not 0-9. Returning "" drops it,
        // while returning null keeps the source unchanged. Pasting "98a7" inserts nothing; pasting
        // "987" goes in.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Pattern.compile("[1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Both the client id and the client secret must be non-empty before Verify can fetch a token.
     */
    public void setClientId(String clientId) {
        CLIENT_ID = clientId;
    }

    public void setClientSecret(String clientSecret) {
        CLIENT_SECRET = clientSecret;
    }


    /**
     * @description: Generate a dialog, that asks for verification of entered mobile number.
     */
    private void verifyAlert(final String number) {
        if (isInitialized) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("You have entered " + number + ". If this number is correct then press verify, else press cancel to edit mobile number.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Verify",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            isResultSentFromLib = false;
                            // An empty static token means none has been fetched in this process.
                            // getAccesstoken calls simSelectionForApi on success, so both branches
                            // end there.
                            if (Variables.ACCESS_TOKEN.equalsIgnoreCase("")) {
                                if (!CLIENT_ID.equalsIgnoreCase("") && !CLIENT_SECRET.equalsIgnoreCase("")) {
                                    getAccesstoken(CLIENT_ID, CLIENT_SECRET);
                                } else {
                                    Toast.makeText(context, "Client Id & Client Secret nor provided", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                simSelectionForApi();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            // Overrides the builder setting: the shown dialog cannot be closed by back or outside
            // taps, only by Verify or Cancel.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }


    /**
     * @description: select sim according to the user network provider.
     */
    private void simSelectionForApi() {
        Variables.mobileNumber = getText().toString();
        // With zero or one SIM detected (always the case below API 23), the default SIM's serial
        // and device id are sent without asking. With two or more, the user picks a carrier first.
        if (simDetailses.size() <= 1) {
            Variables.progressDialog = Variables.getProgressDialog(context);
            tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mobileNumberVerification(getText().toString(), tMgr.getSimSerialNumber(), tMgr.getDeviceId());
        } else {
            Log.v("SimDetails", simDetailses.size() + "");
            selectSimPrefrance();
        }
    }

    /**
     * @description: Check sim card on device and fetch details of sims.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void simCardDetection() {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Null when no subscription is active. The method then returns with the list empty,
            // which routes verification to the default-SIM path.
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfoList == null) {
                return;
            }

            for (SubscriptionInfo subInfo : subscriptionInfoList) {
                CharSequence carrierName = subInfo.getCarrierName();

                SimDetails simDetails = new SimDetails();
                simDetails.setCarrierName(String.valueOf(carrierName));
                simDetails.setIccId(subInfo.getIccId());
                simDetails.setSimSlotIndex(subInfo.getSimSlotIndex());
                simDetails.setInfoNumber(subInfo.getNumber());
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Device id is read per slot, so each entry carries the id of its own slot.
                    simDetails.setIMEI(tMgr.getDeviceId(subInfo.getSimSlotIndex()));
                }
                simDetailses.add(simDetails);
            }
        } else {
            Toast.makeText(context, "Not Supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @description: Send verification sms according to sim selected by user.
     */
    private void onSmsRequest() {
        Variables.progressDialog = Variables.getProgressDialog(context);
        if (Variables.progressDialog != null) {
            Variables.progressDialog.show();
        }
        String gCode = generateUniqueCode();
        Variables.uniqueCode = gCode;
        // The index comes from selectSimPrefrance. Its initial "0", also used for the first dialog
        // entry, means the system default SMS SIM.
        if (SIM_PREFERED.equalsIgnoreCase("0")) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(getText().toString(), null, SMS_MESSAGE + "Your Unique Verification Code is " + gCode, null, null);
        } else {
            Telephony telephony = Telephony.getInstance(context);
            // The position chosen in the SIM dialog is reused as a position in Telephony's
            // getAllSim list.
            Sim sim = telephony.getAllSim().get(Integer.parseInt(SIM_PREFERED));
            sim.sendSMS(context, getText().toString(), SMS_MESSAGE + "Your Unique Verification Code is " + gCode);
        }
        // The countdown starts after sending. If no result arrives within about 30 seconds, the
        // listener gets false.
        startTimer();
    }

    private void selectSimPrefrance() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Select your network provider for mobile number entered");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
        for (int i = 0; i < simDetailses.size(); i++) {
            // Carrier names are added in list order, so the dialog's clicked position equals the
            // simDetailses index.
            arrayAdapter.addAll(simDetailses.get(i).getCarrierName());
        }
        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                {
                    Variables.progressDialog = Variables.getProgressDialog(context);
                    if (Variables.progressDialog != null) {
                    }
                    String gCode = generateUniqueCode();
                    Variables.uniqueCode = gCode;
                    // The first entry sends the default TelephonyManager serial and device id, not
                    // its own ICCID and IMEI. Any other entry sends its own values and stores its
                    // index for a possible SMS fallback.
                    if (which == 0) {
                        SIM_PREFERED = "0";
                        Variables.progressDialog = Variables.getProgressDialog(context);
                        tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        mobileNumberVerification(getText().toString(), tMgr.getSimSerialNumber(), tMgr.getDeviceId());
                    } else {
                        SIM_PREFERED = String.valueOf(which);
                        mobileNumberVerification(getText().toString(), simDetailses.get(which).getIccId(), simDetailses.get(which).getIMEI());
                        Log.v("DUAL_SIM", getText().toString() + "\n" + simDetailses.get(which).getIccId() + "\n" + simDetailses.get(which).getIMEI());
                    }
                }
            }
        });
        builderSingle.show();
    }

    /**
     * @description: Generate 6 digit unique verification code.
     */
    private String generateUniqueCode() {
        Random rnd = new SecureRandom();
        // nextInt(900000) yields 0 to 899999, so the code runs from 100000 to 999999 and always
        // has six digits. For example, 42 gives "100042".
        return String.valueOf(100000 + rnd.nextInt(900000));
    }

    public void getLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Geocoding can block on network I/O, so it runs on a plain background thread. Results
        // land in the volatile statics, which are read when a request is built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder gcd = new Geocoder(context.getApplicationContext(),
                            Locale.getDefault());
                    // Only the cached network-provider fix is used and no update is requested.
                    // Without a prior fix, loc is null and the coordinates stay 0.0.
                    Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (loc != null) {
                        // Up to three addresses are fetched, but only the first one's coordinates
                        // are kept. The stored values are therefore the geocoded address's
                        // position, not the raw fix.
                        List<Address> addresses = gcd.getFromLocation(
                                loc.getLatitude(), loc.getLongitude(), 3);

                        if (addresses != null && addresses.size() > 0) {
                            Variables.latitude = addresses.get(0).getLatitude();
                            Variables.longitude = addresses.get(0).getLongitude();
                            Log.v("Test_Location", Variables.latitude + " (....) " + Variables.longitude);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //  ---------  Api related methods ------------  //
    private void mobileNumberVerification(String mobileNumber, String simId, String imei) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNumber", mobileNumber);
            jsonObject.put("simId", simId);
            jsonObject.put("imeiNumber", imei);
            // The network country code is upper-cased, so "in" becomes "IN".
            jsonObject.put("countryCode", tMgr.getNetworkCountryIso().toUpperCase());
            jsonObject.put("locationLat", Variables.latitude);
            jsonObject.put("locationLng", Variables.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.v("JsonRequest", jsonObject.toString());
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://www.sample-service.example/api/directory/verify/", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("Response", response.toString());
                try {
                    if (response.getBoolean("success")) {
                        if (!isResultSentFromLib) {
                            if (mOnOtgResponseReceiveListener != null) {
                                mOnOtgResponseReceiveListener.onOtgResponseReceive(true);
                            }
                            isResultSentFromLib = true;
                        }
                    } else {
                        // A refusal reports nothing here. The SMS flow's outcome comes later from
                        // the broadcast receiver or the timeout.
                        onSmsRequest();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isResultSentFromLib) {
                    if (mOnOtgResponseReceiveListener != null) {
                        mOnOtgResponseReceiveListener.onOtgResponseReceive(false);
                    }
                    isResultSentFromLib = true;
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The header is built when Volley sends the request, so it carries the token
                // stored by getAccesstoken.
                params.put("access_token", Variables.ACCESS_TOKEN);
                return params;
            }
        };
        // Each attempt waits up to 30 seconds. Volley's default retry count and backoff decide how
        // many attempts run before onErrorResponse.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        queue.add(jsonObjectRequest);
    }

    /**
     * Client-credentials form POST. On success the token is cached in Variables, so later Verify
     * clicks skip this call, and the flow continues to SIM selection. A parse failure, including a
     * missing access_token key, or a network failure reports false directly, without checking or
     * setting isResultSentFromLib.
     */
    private void getAccesstoken(final String clientId, final String clientSecrate) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest tokenRequest = new StringRequest(Request.Method.POST, "http://www.sample-service.example/oauth/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Variables.ACCESS_TOKEN = jsonObject.getString("access_token");
                    simSelectionForApi();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mOnOtgResponseReceiveListener != null) {
                        mOnOtgResponseReceiveListener.onOtgResponseReceive(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mOnOtgResponseReceiveListener != null) {
                    mOnOtgResponseReceiveListener.onOtgResponseReceive(false);
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Volley form-encodes the map from getParams as grant_type, client_id and
                // client_secret.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "client_credentials");
                params.put("client_id", clientId);
                params.put("client_secret", clientSecrate);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", "Basic");
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        tokenRequest.setRetryPolicy(policy);
        queue.add(tokenRequest);
    }

    //  ---------  Methods:  ------------  //
    /**
     * @description: Callback method to send back the response to user.
     * @param onOtgResponseReceiveListener: Callback.
     */
    public void setOnOtgResponseReceiveListener(OnOtgResponseReceiveListener onOtgResponseReceiveListener) {
        // Only one listener is kept: a later call replaces it, and null silences all results.
        mOnOtgResponseReceiveListener = onOtgResponseReceiveListener;
    }

    //  ---------  Receiver:  ------------  //
    public class IncomingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Variables.INTENT_BROADCAST)) {
                if (!isResultSentFromLib) {
                    if (mOnOtgResponseReceiveListener != null) {
                        mOnOtgResponseReceiveListener.onOtgResponseReceive(intent.getBooleanExtra(Variables.IS_VERIFY, false));
                    }
                    isResultSentFromLib = true;
                }
            }
        }
    }

    /**
     * Fixed-rate task every 1000 ms, first run at 5 ms. Ticks 1 to 30 raise the count to 30. The
     * 31st tick, at about 30.005 s, cancels the timer and posts to the main thread.
     */
    public void startTimer() {
        timer30SecCount = 0;
        verificationTimer = new Timer();
        //Set the schedule function and rate
        verificationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //Called each time when 1000 milliseconds (1 second) (the period parameter)
                if (timer30SecCount >= 30) {
                    verificationTimer.cancel();
                    // Posted to the main looper because stopTimer dismisses a dialog and calls the
                    // listener, both UI-thread work.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isResultSentFromLib) {
                                try {
                                    // Set before stopTimer reports false, so a later server reply
                                    // or broadcast is dropped.
                                    isResultSentFromLib = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                stopTimer();
                            }
                        }
                    });
                } else {
                    timer30SecCount++;
                }

            }
        }, 5, 1000);
    }

    /**
     * Must follow startTimer: verificationTimer is nulled here, so a second call throws
     * NullPointerException. It always reports false and neither checks nor sets
     * isResultSentFromLib itself.
     */
    public void stopTimer() {
        //cancel the timer
        verificationTimer.cancel();
        //reset the timer
        verificationTimer = null;
        if (Variables.progressDialog != null) {
            Variables.progressDialog.dismiss();
        }
        if (mOnOtgResponseReceiveListener != null) {
            mOnOtgResponseReceiveListener.onOtgResponseReceive(false);
        }
    }
}
