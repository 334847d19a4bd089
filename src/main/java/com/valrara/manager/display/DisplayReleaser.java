package com.valrara.manager.display;

import com.valrara.manager.logging.LogFacade;

/**
 * Stores a reference to a DlDisplay instance and releases its display
 * resources when run.
 */
public final class DisplayReleaser
    implements Runnable
{
    // Constants
    private final static String TAG = "DisplayLinkService-DlDisplayLogic";

    final DlDisplay owner;

    public DisplayReleaser(DlDisplay d) {
        this.owner = d;
    }

    /**
     * Order matters: the virtual display is released before the Surface and ImageReader it renders
     * into are closed.
     */
    @Override
    public final void run() {
        DlDisplayLogic l;

        l = this.owner.logic;

        if (l.virtualDisplayRequested && l.virtualDisplay == null) {
            // The display was requested but has not been received yet:
            // cancel the request and mark the release as pending, so a
            // display that still arrives is released straight away.
            l.creator.cancelVirtualDisplayRequest(l.listener);
            l.releasePending = true;
        }

        if (l.virtualDisplay != null) {
            LogFacade.info(TAG, "Releasing virtual display: Display id=" + l.virtualDisplay.getDisplay().getDisplayId() + " '" + l.virtualDisplay.getDisplay().getName() + "' for " + l);
            l.virtualDisplay.release();
            l.virtualDisplay = null;
        }

        if (l.imageReader != null) {
            // Stop the frame listener and drop its last image before
            // closing the ImageReader
            if (l.frameListener != null) {
                // Zero is the value FrameListener checks to drop frames still delivered after this
                // point.
                l.frameListener.encoder = 0;

                if (l.frameListener.lastImage != null) {
                    l.frameListener.lastImage.close();
                    l.frameListener.lastImage = null;
                }
            }

            // If a close throws, fields after the failing call keep their old values and the error
            // is only logged.
            try {
                if (l.surface != null) {
                    l.surface.release();
                    l.surface = null;
                }

                l.imageReader.close();
                l.imageReader = null;
            } catch (Exception e) {
                LogFacade.error(TAG, l + " caught an exception while closing ImageReader; " + e);
                e.printStackTrace();
            }
        }
    }
}
