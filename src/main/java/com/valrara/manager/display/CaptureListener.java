package com.valrara.manager.display;

import android.content.Intent;

/**
 * Interface for receiving notification about a capture request result.
 *
 */
public interface CaptureListener {

    /**
     * Ends capture; an implementation may do nothing.
     */
    public void stopCapture();

    /**
     * Receives the permission result intent for a capture request.
     */
    public void processCaptureEvent(Intent data);
}
