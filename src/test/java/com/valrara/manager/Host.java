/*
 * Supplies the host side that the tests need: it builds UsbDevice objects, provides Robolectric
 * shadows that record USB permission requests and fake an open connection and an image's planes,
 * and builds a capture-grant intent like the one the system returns. The shadow classes keep
 * static state shared by every test in a run, so tests call reset before using them, and the
 * shadows take effect only for test classes that list them in @Config.
 */
package com.valrara.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;

import com.valrara.manager.display.DisplayContainer;
import com.valrara.manager.display.DisplayEnvironment;
import com.valrara.manager.display.DisplayManagerDisplayCreator;
import com.valrara.manager.display.DisplayManagerProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: the USB stack and device, and the system's capture grant. */
public final class Host {

    /** USB device descriptor of a DisplayLink adapter (vendor 0x17E9). */
    public static final byte[] DISPLAYLINK_DESCRIPTOR = {
        18, 1, 0, 2, 0, 0, 0, 64, (byte) 0xE9, 0x17, 0x01, 0x43, 0, 1, 1, 2, 3, 1};

    /** A USB device as the host's USB stack describes it. */
    public static UsbDevice usbDevice(String name, int vendorId) {
        // The serial is built from the path, so devices made with different paths differ in serial
        // as well as in name.
        return new UsbDevice.Builder(name, vendorId, 0x4301, 0, 0, 0, "maker", "adapter", "1.0",
                new UsbConfiguration[0], "SER-" + name, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SER-" + name;
                    }
                });
    }

    /** The USB service, which records permission requests for the user to answer. */
    @Implements(UsbManager.class)
    public static class UsbService extends ShadowUsbManager {
        /**
         * Static so that tests can read them without reaching the shadow instance; reset clears
         * them.
         */
        public static final List<UsbDevice> requested = new ArrayList<>();
        public static final List<PendingIntent> answers = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) {
            requested.add(device);
            answers.add(answer);
        }
    }

    /** An open device: its descriptors and file descriptor, and whether it was closed. */
    @Implements(UsbDeviceConnection.class)
    public static class OpenDevice extends ShadowUsbDeviceConnection {
        public static int closed;

        @Implementation
        protected byte[] getRawDescriptors() {
            // A copy keeps callers from altering the shared descriptor table that DisplayJobsTest
            // also passes to the driver.
            return DISPLAYLINK_DESCRIPTOR.clone();
        }

        @Implementation
        protected int getFileDescriptor() {
            // The same descriptor number that DisplayJobsTest hands to usbDeviceAttached directly.
            return 42;
        }

        @Implementation
        protected void close() {
            // Counts every close across all connections; DriverJobsTest compares this count after
            // unplugs and shutdown.
            closed++;
        }
    }

    /** An image's graphics buffer: one plane of 4-byte pixels, as RGBA_8888 gives. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class GraphicsBuffer extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // Takes the first declared constructor, relying on it to accept the image, row stride,
            // pixel stride and buffer in this order.
            Constructor<?> create = plane.getDeclaredConstructors()[0];
            create.setAccessible(true);
            int rowStride = image.getWidth() * 4;
            Object[] result = (Object[]) Array.newInstance(plane, 1);
            result[0] = create.newInstance(image, rowStride, 4,
                    ByteBuffer.allocateDirect(rowStride * image.getHeight()));
            return result;
        }
    }

    /** On a device, a change enabled from SDK 34 is off for this app, which targets SDK 30. */
    @Implements(MediaProjection.class)
    public static class ProjectionForTargetSdk30 {
        @Implementation
        protected boolean shouldMediaProjectionRequireCallback() {
            // Returning false lets createVirtualDisplay proceed without a registered projection
            // callback.
            return false;
        }
    }

    /** The result intent of a granted capture request: it carries the media projection. */
    public static Intent captureGrant(IMediaProjection projection) {
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the projection itself, so code in the
        // same process that reads the binder back gets this object without a proxy.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent result = new Intent();
        // The extra key is the one the media projection framework reads the projection binder
        // from.
        result.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        // The result is wrapped in the app's granted action, as MediaProjectionActivity forwards a
        // granted result to the service.
        return new Intent("com.valrara.ACTION_CAPTURE_REQUEST_GRANTED")
                .putExtra("com.valrara.EXTRA_CAPTURE_REQUEST_RESULT_INTENT", result);
    }

    /** The displays of a driver, joined as DisplayLinkService.onCreate joins them on a privileged install. */
    public static DisplayContainer displaysOf(NativeDriver driver) {
        DlApplication app = (DlApplication) RuntimeEnvironment.getApplication();
        // Builds the provider from the application's shared appLogic.resources.
        return new DisplayContainer(new DisplayEnvironment(driver, new DisplayManagerDisplayCreator(
                app, new DisplayManagerProvider(app, app.appLogic.resources))));
    }

    /** Forgets the permission requests and closed devices of an earlier test. */
    public static void reset() {
        UsbService.requested.clear();
        UsbService.answers.clear();
        OpenDevice.closed = 0;
    }

    /** The driver's log file in its data folder. */
    public static String driverLog(File dataDir) throws Exception {
        File log = new File(dataDir, "driver.log");
        // Returns an empty string when the driver has written no log yet, so callers' contains and
        // endsWith checks fail instead of throwing.
        return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
    }

    private Host() {
    }
}
