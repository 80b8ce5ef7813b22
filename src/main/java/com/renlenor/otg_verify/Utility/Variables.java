/*
 * Process-wide static state shared by the verification flow: the number and code, a cached access
 * token, the last geocoded coordinates and the progress dialog. It also builds an indeterminate,
 * non-cancellable "Verifying..." dialog.
 */
package com.renlenor.otg_verify.Utility;

import android.app.ProgressDialog;
import android.content.Context;

public class Variables {

    public static boolean verifyFlag=false;
    public static String uniqueCode = "";
    public static String mobileNumber = "";
    public final static String INTENT_BROADCAST = "intent.broadcast";
    public final static String IS_VERIFY="isVerify";

    /**
     * Empty means no token has been fetched yet. Once set, it lasts for the rest of the process.
     */
    public static String ACCESS_TOKEN = "";
    public static volatile double latitude = 0.0;
    public static volatile double longitude = 0.0;
    public static ProgressDialog progressDialog;

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage("Verifying...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
