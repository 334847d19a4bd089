package com.valrara.manager.display;

import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.HandlerThread;

import com.valrara.manager.NativeDriver;
import com.valrara.manager.logging.LogFacade;

/**
 * A DlDisplay instance plus its thread for operation
 */
public final class DlDisplay implements VirtualDisplayListener {
    // Constants
    private final static String TAG = "DisplayLinkService-DlDisplay";

    // Handler Thread
    public HandlerThread thread = new HandlerThread("DlDisplay");
    public Handler handler;

    // Display logic, run on the handler thread
    DlDisplayLogic logic;

    public DlDisplay(NativeDriver driver, long encoder, DisplayCreator displayCreator) {
        // Must run before getLooper(), which returns the looper only once the thread has started.
        thread.start(); // Starts new thread

        // Creates a Handler which binds to the Looper of the HandlerThread.
        // All work performed by this Handler in respect of this Display can
        // be done from a single thread.
        this.handler = new Handler(thread.getLooper());

        logic = new DlDisplayLogic(driver, encoder, handler, this, displayCreator);
    }

    @Override
    public final String toString() {
        return (logic != null) ? logic.toString() : super.toString();
    }

    @Override
    public final void onVirtualDisplayCreated(VirtualDisplay virtualDisplay) {

        // May be called on any thread. The display is handed to the handler thread so
        // DlDisplayLogic fields are written only there.
        LogFacade.debug(TAG, "onVirtualDisplayCreated");
        Runnable r = new VirtualDisplayReceiver(this, virtualDisplay);
        boolean ret = this.handler.post(r);
        if (!ret) {
            // The display is being shut down - release the Virtual display (it
            // cannot be claimed).
            virtualDisplay.release();
        }
    }

}
