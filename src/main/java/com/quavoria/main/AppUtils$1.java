package com.quavoria.main;

import android.widget.Toast;

/**
 * Shows a toast through the application context, so it does not need an activity.
 */
class AppUtils$1 implements Runnable {

    private final String toastTxt;

    AppUtils$1(String s) {

            toastTxt = s;

    }

    public void run() {

            try
            {
                    // The literal 1 is the value of Toast.LENGTH_LONG. Failures are swallowed.
                    Toast.makeText(QuavoriaApplication.getInstance().getApplicationContext(), toastTxt, 1).show();
            }
            catch (Exception e) {
            }
    }
}
