package com.valrara.manager.display;

import android.hardware.display.VirtualDisplay;

/**
 * We want a means to notify virtual displays when the new instance has been
 * created
 *
 */
public interface VirtualDisplayListener {
    /**
     * The client should initialise its reference to the new virtual display
     * object.
     */
    void onVirtualDisplayCreated(VirtualDisplay virtualDisplay);
}
