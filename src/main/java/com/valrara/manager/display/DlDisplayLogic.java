/*
 * Holds the per-display state shared by the runnables posted to the display's handler thread.
 * MonitorInfoUpdater calls prepareSurface and sets virtualDisplayRequested, VirtualDisplayReceiver
 * stores the created display, and DisplayReleaser tears everything down. The fields are
 * package-private so these runnables can read and write them directly. Posting all of them to the
 * one handler keeps that access on a single thread.
 */
package com.valrara.manager.display;

import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.valrara.manager.NativeDriver;
import com.valrara.manager.logging.LogFacade;

/**
 * The rough logic contained within the DlDisplay class, refactored
 */
public final class DlDisplayLogic {
    // Constants
    private final static String TAG = "DisplayLinkService-DlDisplayLogic";

    // Ref back to host driver
    private final NativeDriver driver;

    // Encoder
    private final long encoder;

    final Handler handler; // For working on data while not blocking the UI
    // thread

    final VirtualDisplay.Callback callback = null;

    FrameListener frameListener;
    ImageReader imageReader;
    Surface surface;
    /**
     * Set by DisplayReleaser when a release comes before the display has arrived;
     * VirtualDisplayReceiver then releases the display as soon as it is delivered.
     */
    boolean releasePending = false;

    // Virtual display and other display data
    VirtualDisplay virtualDisplay;
    boolean virtualDisplayRequested = false;

    final VirtualDisplayListener listener;
    final DisplayCreator creator; // call back to the creator


    public DlDisplayLogic(NativeDriver driver, long encoder, Handler handler, VirtualDisplayListener listener, DisplayCreator displayCreator) {
        this.driver = driver;
        this.encoder = encoder;
        this.handler = handler;
        this.listener = listener;
        this.creator = displayCreator;
    }

    @Override
    public final String toString() {
        return "DlDisplay(encoder=0x" + Long.toHexString(encoder) + ")";
    }

    final boolean prepareSurface(DisplayMode m) {
        this.frameListener = new FrameListener(m, driver, encoder);
        try {
            // Two buffers let FrameListener keep the last sent image open while the next one is
            // acquired; FrameListener checks that getMaxImages() is 2. Image callbacks run on this
            // display's handler thread.
            this.imageReader = ImageReader.newInstance(m.width, m.height, PixelFormat.RGBA_8888, 2);
            this.imageReader.setOnImageAvailableListener(this.frameListener, this.handler);
            this.surface = this.imageReader.getSurface();
            if (this.surface == null) {
                LogFacade.error(TAG, this + " ImageReader.getSurface() returned null");
            }
        } catch (Exception e) {
            LogFacade.error(TAG, this + " caught exception while creating ImageReader; " + e);
            e.printStackTrace();
        }

        return (this.surface != null);
    }
}
