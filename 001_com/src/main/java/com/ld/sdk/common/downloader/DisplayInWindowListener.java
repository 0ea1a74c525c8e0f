/*
 * A single-method callback; the implementer decides what to pause or resume.
 */
package com.ld.sdk.common.downloader;

/**
 * Told whether the SDK's window is shown (true) or hidden (false), so a running download can be
 * paused in the background and resumed in the foreground.
 */
public interface DisplayInWindowListener {

    void listener(boolean display);
}
