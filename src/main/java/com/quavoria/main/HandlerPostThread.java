/*
 * Thread whose only work is posting its runnable to the given handler, so the runnable runs on the
 * handler's thread, not on this one.
 */
package com.quavoria.main;

import android.os.Handler;

class HandlerPostThread extends Thread {

    private final Handler mHandler;

    private final Runnable mUpdateResults;

    HandlerPostThread( Handler handler, Runnable r) {

            mHandler = handler;
            mUpdateResults = r;

    }

    public void run() {

            mHandler.post(mUpdateResults);

    }
}
