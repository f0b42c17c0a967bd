package com.quavoria.main;

import android.widget.Toast;

/**
 * Shows a toast through the application context, so it does not need an activity.
 */
class ApplicationToast implements Runnable {

    private final String toastTxt;

    ApplicationToast(String txt) {

            toastTxt = txt;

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
