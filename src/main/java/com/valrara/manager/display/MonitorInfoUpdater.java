package com.valrara.manager.display;

import com.valrara.manager.logging.LogFacade;

/**
 * Runnable holding references to a DlDisplay instance and MonitorInfo
 *
 * Used for posting updates to monitor info to DlDisplay threads
 */
final class MonitorInfoUpdater
    implements Runnable
{
    // Constants
    private final static String TAG = "DisplayLinkService-DlDisplayLogic";

    final DlDisplay owner;
    final MonitorInfo info;

    MonitorInfoUpdater(DlDisplay d, MonitorInfo i) {
        this.owner = d;
        this.info = i;
    }

    /**
     * Runs on the display's handler thread and requests a virtual display at most once per
     * DlDisplay.
     */
    @Override
    public final void run() {
        DisplayMode m; // for the native mode
        String name; // for output window
        DlDisplayLogic l; // object to work with
        MonitorInfo i; // information to act on
        VirtualDisplayRequest r; // display request

        l = this.owner.logic;
        i = this.info;

        if (l.virtualDisplayRequested) {
            // Updates to monitor info are ignored once a virtual display
            // has been requested.
            LogFacade.warn(TAG, "onUpdateMonitorInfo: Ignoring since virtual display already requested for " + l);

            return;
        }

        // An empty or longer array is logged and leaves virtualDisplayRequested false, so a later
        // update can still succeed.
        if (i.modes.length != 1) {
            LogFacade.error(TAG, "onUpdateMonitorInfo: unexpected number of modes " + i.modes.length + " for " + l);
            return;
        }

        m = i.modes[0]; // The native mode that we hope to create

        // For example, displayName "Monitor" gives "DisplayLink (Monitor)", while null or "" gives
        // just "DisplayLink".
        name = "DisplayLink";
        if (i.displayName != null && i.displayName.length() > 0) {
            name += " (" + i.displayName + ")";
        }

        LogFacade.info(TAG, "Received new monitor info; displayName='" + name + "' preferred mode = " + m + " for " + l);

        if (l.prepareSurface(m)) {
            r = new VirtualDisplayRequest(m.width, m.height, name, l.surface, l.callback, l.handler);
            LogFacade.info(TAG, "Requesting virtual display for " + l);
            l.creator.requestVirtualDisplay(l.listener, r);
        }

        // Set even when prepareSurface failed, so later updates do not retry the surface.
        l.virtualDisplayRequested = true;
    }
}
