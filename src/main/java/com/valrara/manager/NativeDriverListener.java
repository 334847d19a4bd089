package com.valrara.manager;

import com.valrara.manager.display.DisplayContainer;
import com.valrara.manager.display.DisplayEnvironment;
import com.valrara.manager.display.DisplayReleaser;
import com.valrara.manager.display.DlDisplay;
import com.valrara.manager.display.MonitorInfo;
import com.valrara.manager.logging.LogFacade;

/**
 * This class implements the callbacks that the native driver makes back
 * into the application. The callbacks operate on the supplied {@link DisplayContainer}.
 */
public class NativeDriverListener {
    private final static String TAG = "DisplayLinkService-NativeDriverListener";

    /**
     * Shared with the caller. The callbacks change its displays map directly.
     */
    private DisplayContainer container;

    /**
     * Creates a new listener, the callbacks from which will be operating on the supplied {@link
     * DisplayContainer}.
     */
    public NativeDriverListener(DisplayContainer container) {
        this.container = container;
    }

    /**
     * This is the function the native code needs to call to indicate that a new logical
     * displaylink encoder has become available for use.
     * @param encoderId The id of the Android encoder being made available.
     */
    public void onDisplayConnected(long encoderId) {
        LogFacade.info(TAG, "Received onDisplayConnected call for encoder=0x" + Long.toHexString(encoderId));
        // A second connect for the same encoder is only logged, so an existing DlDisplay is never
        // replaced.
        if (container.displays.get(encoderId) == null) {
            LogFacade.info("DisplayLinkService-DlDisplayContainer",
                    "Creating DlDisplay for encoder=0x" + Long.toHexString(encoderId));
            DisplayEnvironment environment = container.environment;
            LogFacade.debug("DisplayLinkService-DisplayFactory",
                    "Creating display for encoder=0x" + Long.toHexString(encoderId));
            // The display is built from the container's environment driver and creator.
            container.displays.put(encoderId, new DlDisplay(environment.driver, encoderId, environment.creator));
        } else {
            LogFacade.error("DisplayLinkService-DlDisplayContainer",
                    "Tried to add a display that is already present. encoder=0x" + Long.toHexString(encoderId));
        }
    }

    /**
     * This is the function the native code calls to indicate that a previously announced Android
     * encoder is no longer available.
     * @param encoderId The id of the Android encoder being made unavailable.
     */
    public void onDisplayDisconnected(long encoderId) {
        LogFacade.info(TAG, "Received onDisplayDisconnected call for encoder=0x" + Long.toHexString(encoderId));
        // An unknown encoder is only logged, not thrown, so an unmatched disconnect leaves the map
        // unchanged.
        DlDisplay display = container.displays.get(encoderId);
        if (display != null) {
            LogFacade.info("DisplayLinkService-DlDisplayContainer", "Destroying " + display);
            LogFacade.debug("DisplayLinkService-DlDisplay", "destroy");
            // Release the display on its own thread, then stop that thread
            DisplayReleaser releaser = new DisplayReleaser(display);
            // The release is posted to the display's own handler so it runs on that thread.
            // quitSafely() lets messages already queued, including this release, run before the
            // looper stops.
            display.handler.post(releaser);
            display.thread.quitSafely();
            try {
                // This blocks the caller until the display thread ends, so the release has run
                // before the entry is removed. If the join is interrupted, the error is logged and
                // the entry is still removed.
                display.thread.join();
            } catch (InterruptedException e) {
                LogFacade.error("DisplayLinkService-DlDisplay", "destroy: Joining thread threw exception " + e);
            }
            container.displays.remove(encoderId);
        } else {
            LogFacade.error("DisplayLinkService-DlDisplayContainer",
                    "Tried to remove a display that is not present. encoder=0x" + Long.toHexString(encoderId));
        }
    }

    /**
     * This is the call for the native code to make when an error occurs that the application should worry about.
     * @param errorCode Error code reported by the native driver.
     */
    public void onError(int errorCode) {
        // Errors are only logged.
        LogFacade.error(TAG, "onError: Code " + errorCode);
    }

    /**
     * Backend callback to update the monitor info.
     * @param encoderId The display id of the Android encoder.
     * @param monitorInfo new updated monitor info.
     */
    public void onUpdateMonitorInfo(long encoderId, MonitorInfo monitorInfo) {
        LogFacade.info(TAG, "Received onUpdateMonitorInfo call for encoder=0x" + Long.toHexString(encoderId));
        // No lookup is done here. The container receives the encoder id as given.
        this.container.updateMonitorInfo(encoderId, monitorInfo);
    }
}
