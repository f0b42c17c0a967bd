/*
 * Lists device orientations; only portrait is defined.
 */
package com.quavoria.main;

public enum UIDeviceOrientation {
    portrait
}
