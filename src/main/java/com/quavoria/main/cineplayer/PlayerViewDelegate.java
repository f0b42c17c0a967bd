/*
 * Declares two callbacks, onDrawStart and onDrawEnd, for implementers.
 */
package com.quavoria.main.cineplayer;

public interface PlayerViewDelegate {
    public void onDrawStart();
    public void onDrawEnd();
}
