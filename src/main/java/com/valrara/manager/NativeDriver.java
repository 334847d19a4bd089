/*
 * Holds the Java side of the native driver: create loads the library and starts the driver, and
 * the valid flag records whether that start returned 0, so destroy calls nativeDestroy at most
 * once per successful start. The other native methods do not consult the flag, so callers need a
 * successful create before using them.
 */
package com.valrara.manager;

import com.valrara.manager.display.DisplayMode;

import java.nio.ByteBuffer;

/**
 * JNI binding of the native driver library (libAndroidDLM.so). The library is loaded by create(),
 * which DisplayLinkService calls only once SharedObjectVerifier has passed.
 */
public final class NativeDriver {
    private static final String LIBRARY_NAME = "AndroidDLM";

    /**
     * True from a successful create() until destroy().
     */
    private boolean valid = false;

    /**
     * Loads the driver library and starts the driver, which calls the listener back.
     *
     * @return 0 on success, else the driver's error code.
     */
    public int create(NativeDriverListener listener, String dataDir) {
        System.loadLibrary(LIBRARY_NAME);
        int result = nativeCreate(listener, dataDir);
        // Any nonzero code leaves valid false, so a failed create needs no destroy; the After
        // hooks in the driver tests rely on destroy ignoring a driver that was already destroyed.
        valid = (result == 0);
        return result;
    }

    /**
     * Safe to call when create() never ran or failed.
     */
    public void destroy() {
        if (valid) {
            valid = false;
            nativeDestroy();
        }
    }

    public boolean isValid() {
        return valid;
    }

    private native int nativeCreate(NativeDriverListener listener, String dataDir);

    private native void nativeDestroy();

    public native void log(String tag, int priority, String message);

    public native void notifyEvent(int event);

    public native void setMode(long encoder, DisplayMode mode, int rowStride, int flags);

    public native int postFrame(long encoder, ByteBuffer frame);

    public native int usbDeviceAttached(String name, int fd, byte[] descriptors, int length);

    public native void usbDeviceDetached(String name);
}
