/*
 * Runs on the display's handler thread to hand a created VirtualDisplay to its DlDisplayLogic,
 * having been posted from DlDisplay.onVirtualDisplayCreated. If DisplayReleaser ran while the
 * request was still outstanding, releasePending is set and the display is released straight away.
 */
package com.valrara.manager.display;

import android.hardware.display.VirtualDisplay;

import com.valrara.manager.logging.LogFacade;

final class VirtualDisplayReceiver
    implements Runnable
{
    final VirtualDisplay virtualDisplay;
    final DlDisplay owner;

    VirtualDisplayReceiver(DlDisplay d, VirtualDisplay vd) {
        this.owner = d;
        this.virtualDisplay= vd;
    }

    @Override
    public final void run() {
        final DlDisplayLogic l;

        l = this.owner.logic;

        l.virtualDisplay = this.virtualDisplay;
        LogFacade.info("DisplayLinkService-DlDisplayLogic", "Received new virtual display " +
                l.virtualDisplay.getDisplay() + " for " + l);
        if (l.releasePending) {
            l.virtualDisplay.release();
        }
    }
}
