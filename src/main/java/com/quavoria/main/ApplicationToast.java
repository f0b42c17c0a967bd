/*
 * Runnable that, when run, shows its stored text as a long toast using the QuavoriaApplication
 * context; any failure while showing it is ignored.
 */
package com.quavoria.main;

import android.widget.Toast;

class ApplicationToast implements Runnable {

    private final String toastTxt;

    ApplicationToast(String txt) {

            toastTxt = txt;

    }

    public void run() {

            try
            {
                    // Failures are swallowed.
                    Toast.makeText(QuavoriaApplication.getInstance().getApplicationContext(), toastTxt, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
            }
    }
}
