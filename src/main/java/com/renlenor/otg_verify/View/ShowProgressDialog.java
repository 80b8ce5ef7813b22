/*
 * Lazy singleton: getInstance creates the single instance on its first call, passing the current
 * static context, and returns that same instance on later calls.
 */
package com.renlenor.otg_verify.View;

import android.content.Context;

public class ShowProgressDialog {
    public static ShowProgressDialog objShowProgress;
    private static Context context;

    private ShowProgressDialog(Context context) {
        ShowProgressDialog.context = context;
    }

    public static ShowProgressDialog getInstance() {

        if (objShowProgress == null) {
            objShowProgress = new ShowProgressDialog(context);
        }
        return objShowProgress;
    }
}
