/*
 * Tests display handling driven by the native driver's callbacks. Attaching a USB device, or
 * calling NativeDriverListener directly, adds a DlDisplay to the container; monitor info makes
 * that display request a virtual display; and frames drawn into its surface are passed to the
 * driver through postFrame. Each display works on its own handler thread, so tests idle that
 * thread's looper before checking results, and each test starts and destroys its own driver.
 */
package com.valrara.manager.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.view.Display;

import com.valrara.manager.DlApplication;
import com.valrara.manager.Host;
import com.valrara.manager.MediaProjectionActivity;
import com.valrara.manager.NativeDriver;
import com.valrara.manager.NativeDriverListener;
import com.valrara.manager.logging.LogFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14 to 16: displays from the driver's callbacks, the virtual display creators, frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.GraphicsBuffer.class, Host.ProjectionForTargetSdk30.class})
public class DisplayJobsTest {
    // Used for both attach and detach, so the driver matches the two calls by this name.
    private static final String DEVICE = "/dev/bus/usb/001/002";

    private DlApplication app;
    private File dataDir;
    private NativeDriver driver;
    private DisplayContainer container;
    private NativeDriverListener listener;

    @Before
    public void createDriver() {
        app = (DlApplication) RuntimeEnvironment.getApplication();
        dataDir = app.appLogic.resources.filesDir;
        driver = new NativeDriver();
        container = Host.displaysOf(driver);
        listener = new NativeDriverListener(container);
        assertEquals(0, driver.create(listener, dataDir.getPath()));
        // Flushing gives the log a valid driver, so later log lines reach driver.log, which
        // several tests read.
        LogFacade.flushBuffer(driver);
    }

    @After
    public void destroyDriver() {
        driver.destroy();
    }

    private DlDisplay attach() {
        // Passes file descriptor 42 and the 18-byte descriptor table; the driver calls the
        // listener back during this call, so the container already holds the display when it
        // returns.
        assertEquals(0, driver.usbDeviceAttached(DEVICE, 42, Host.DISPLAYLINK_DESCRIPTOR, 18));
        // Only one device is attached, so the first display is the one just made.
        DlDisplay display = container.displays.values().iterator().next();
        settle(display);
        return display;
    }

    /** Runs what is queued on the display's thread, and what that queues in turn. */
    private static void settle(DlDisplay display) {
        shadowOf(display.thread.getLooper()).idle();
        shadowOf(display.thread.getLooper()).idle();
    }

    private static void drawFrame(DlDisplay display) {
        // Drawing blue into the surface queues an image for the display's reader; settle lets the
        // frame listener take it and post it to the driver.
        Canvas canvas = display.logic.surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        display.logic.surface.unlockCanvasAndPost(canvas);
        settle(display);
    }

    private List<String> displayNames() {
        List<String> names = new ArrayList<>();
        for (Display d : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            names.add(d.getName());
        }
        return names;
    }

    @Test
    public void driverCallbacksMakeAndReleaseAVirtualDisplay() {
        DlDisplay display = attach();
        assertEquals(1, container.displays.size());
        assertTrue(display.thread.isAlive());
        assertNotNull(display.logic.surface);
        VirtualDisplay virtualDisplay = display.logic.virtualDisplay;
        // The display name puts the monitor name that the driver reports in parentheses after
        // DisplayLink.
        assertEquals("DisplayLink (Stand-in Monitor)", virtualDisplay.getDisplay().getName());
        assertTrue(displayNames().contains("DisplayLink (Stand-in Monitor)"));

        long encoder = container.displays.keySet().iterator().next();
        // A second connect for a known encoder keeps the existing DlDisplay instead of making a
        // new one.
        listener.onDisplayConnected(encoder);
        assertSame(display, container.displays.get(encoder));
        // Disconnecting an unknown encoder changes nothing.
        listener.onDisplayDisconnected(encoder + 100);
        assertEquals(1, container.displays.size());

        // Detaching the device makes the driver disconnect the display, which stops its thread and
        // releases the virtual display, surface and image reader.
        driver.usbDeviceDetached(DEVICE);
        assertTrue(container.displays.isEmpty());
        assertFalse(display.thread.isAlive());
        assertNull(display.logic.virtualDisplay);
        assertNull(display.logic.surface);
        assertNull(display.logic.imageReader);
        assertFalse(displayNames().contains("DisplayLink (Stand-in Monitor)"));
    }

    @Test
    public void monitorInfoNeedsExactlyOneModeAndIsTakenOnce() {
        listener.onDisplayConnected(7);
        DlDisplay display = container.displays.get(7L);
        DisplayMode mode = new DisplayMode(320, 240);
        // Two modes are refused; only exactly one mode makes the display request a virtual
        // display.
        listener.onUpdateMonitorInfo(7, new MonitorInfo(new DisplayMode[] {mode, mode}, "Desk", ""));
        settle(display);
        assertFalse(display.logic.virtualDisplayRequested);
        assertNull(display.logic.surface);

        listener.onUpdateMonitorInfo(7, new MonitorInfo(new DisplayMode[] {mode}, "Desk", ""));
        settle(display);
        // Later info with another name is ignored once the display has been requested, so the name
        // stays Desk.
        listener.onUpdateMonitorInfo(7, new MonitorInfo(new DisplayMode[] {mode}, "Wall", ""));
        settle(display);
        assertEquals("DisplayLink (Desk)", display.logic.virtualDisplay.getDisplay().getName());
        assertFalse(displayNames().contains("DisplayLink (Wall)"));
        listener.onDisplayDisconnected(7);
    }

    @Test
    public void displayManagerCreatorCreatesTheDisplayAtOnce() {
        List<VirtualDisplay> created = new ArrayList<>();
        DisplayManagerDisplayCreator creator = new DisplayManagerDisplayCreator(app,
                new DisplayManagerProvider(app, app.appLogic.resources));
        // The DisplayManager creator needs no user consent, so the listener is called before
        // requestVirtualDisplay returns.
        creator.requestVirtualDisplay(created::add,
                new VirtualDisplayRequest(320, 240, "DisplayLink (A)", null, null, null));
        assertEquals("DisplayLink (A)", created.get(0).getDisplay().getName());
    }

    @Test
    public void mediaProjectionCreatorWaitsForTheUsersGrant() {
        List<String> stops = new ArrayList<>();
        IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public void stop() {
                stops.add("stop");
            }
        };
        List<String> created = new ArrayList<>();
        MediaProjectionDisplayCreator creator = new MediaProjectionDisplayCreator(app,
                () -> created.add("service stop"), new MediaProjectionHolder(app));
        VirtualDisplayListener first = vd -> created.add("first " + vd.getDisplay().getName());
        VirtualDisplayListener second = vd -> created.add("second " + vd.getDisplay().getName());
        VirtualDisplayListener third = vd -> created.add("third " + vd.getDisplay().getName());

        creator.requestVirtualDisplay(first, new VirtualDisplayRequest(320, 240, "A", null, null, null));
        // The first request opens MediaProjectionActivity to ask the user.
        assertEquals(MediaProjectionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        creator.requestVirtualDisplay(second, new VirtualDisplayRequest(320, 240, "B", null, null, null));
        // A second request made while one is pending is queued without opening the activity again.
        assertNull(shadowOf(app).getNextStartedActivity());
        creator.processCaptureEvent(new android.content.Intent("com.valrara.ACTION_CAPTURE_REQUEST_DENIED"));
        // Denial drops every queued request without creating a display or calling the service stop
        // callback.
        assertTrue(created.isEmpty());

        // After a denial, the next request asks the user again.
        creator.requestVirtualDisplay(first, new VirtualDisplayRequest(320, 240, "C", null, null, null));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        creator.requestVirtualDisplay(third, new VirtualDisplayRequest(320, 240, "X", null, null, null));
        creator.requestVirtualDisplay(second, new VirtualDisplayRequest(320, 240, "D", null, null, null));
        // third is cancelled before the grant, so only first and second are created, in request
        // order.
        creator.cancelVirtualDisplayRequest(third);
        creator.processCaptureEvent(Host.captureGrant(projection));
        assertEquals("[first C, second D]", created.toString());

        creator.requestVirtualDisplay(third, new VirtualDisplayRequest(320, 240, "E", null, null, null));
        // With a projection already held, later requests are created at once.
        assertEquals("[first C, second D, third E]", created.toString());
        creator.stopCapture();
        // stopCapture stops the held projection exactly once.
        assertEquals(1, stops.size());
    }

    @Test
    public void framesReachTheDriverAndStayOpenUntilTheNext() throws Exception {
        DlDisplay display = attach();
        drawFrame(display);
        // The frame listener keeps the last image open until the next one arrives.
        Image firstImage = display.logic.frameListener.lastImage;
        assertNotNull(firstImage);
        drawFrame(display);
        assertNotNull(display.logic.frameListener.lastImage);
        assertNotSame(firstImage, display.logic.frameListener.lastImage);
        // Image.getPlanes throws IllegalStateException on a closed image, so this proves the first
        // image was closed when the second arrived.
        assertThrows(IllegalStateException.class, firstImage::getPlanes);
        driver.usbDeviceDetached(DEVICE);
        // The driver counts frames per device and reports the count in its log on detach.
        assertTrue(Host.driverLog(dataDir).contains("detached " + DEVICE + " after 2 frames"));
    }

    @Test
    public void aFrameTheDriverRefusesWithMinusTwoIsClosedAtOnce() throws Exception {
        // Encoder 99 was never attached through usbDeviceAttached, and the driver answers its
        // frames with -2.
        listener.onDisplayConnected(99);
        DlDisplay display = container.displays.get(99L);
        listener.onUpdateMonitorInfo(99, new MonitorInfo(
                new DisplayMode[] {new DisplayMode(320, 240)}, "Desk", ""));
        settle(display);
        drawFrame(display);
        // A -2 result closes the image at once instead of keeping it as lastImage.
        assertNull(display.logic.frameListener.lastImage);
        assertTrue(Host.driverLog(dataDir).contains("postFrame() returned error code -2"));
        listener.onDisplayDisconnected(99);
    }
}
