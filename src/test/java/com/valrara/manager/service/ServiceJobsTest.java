/*
 * Robolectric tests for the service's start, its commands and its stop. Each test builds the
 * service through a fresh ServiceController. One test lets onCreate run alone, where the library
 * check fails and the service stops itself. The others use startedBehindTheCheck to put hand-built
 * parts into the service's private logic field, then drive it with detect and grant and end with
 * destroy. The container field is set only by that helper, so detect must come after it.
 */
package com.valrara.manager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.media.projection.IMediaProjection;
import android.os.Process;
import android.view.Display;

import com.valrara.desktop.demo.R;
import com.valrara.manager.DlApplication;
import com.valrara.manager.DriverSettings;
import com.valrara.manager.FileOpener;
import com.valrara.manager.FirmwareLoader;
import com.valrara.manager.Host;
import com.valrara.manager.LibraryLocator;
import com.valrara.manager.MediaProjectionActivity;
import com.valrara.manager.NativeDriver;
import com.valrara.manager.NativeDriverListener;
import com.valrara.manager.SharedObjectVerifier;
import com.valrara.manager.SleepBroadcastReceiver;
import com.valrara.manager.SleepReceiverFactory;
import com.valrara.manager.display.DisplayContainer;
import com.valrara.manager.display.DisplayEnvironment;
import com.valrara.manager.display.DisplayManagerDisplayCreator;
import com.valrara.manager.display.DlDisplay;
import com.valrara.manager.display.MediaProjectionDisplayCreator;
import com.valrara.manager.display.MediaProjectionHolder;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.usb.ServiceBundle;
import com.valrara.manager.usb.UsbConstants;
import com.valrara.manager.usb.UsbDeviceController;
import com.valrara.manager.usb.UsbEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Jobs 8, 9 and 17: the service's start, its commands and its stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.UsbService.class, Host.OpenDevice.class, Host.ProjectionForTargetSdk30.class})
public class ServiceJobsTest {
    private DlApplication app;
    // Built anew before every test; its destroy call runs the service's onDestroy, which the stop
    // checks depend on.
    private ServiceController<DisplayLinkService> controller;
    // Set only by startedBehindTheCheck; detect walks its displays, so in tests that skip the
    // helper it stays null.
    private DisplayContainer container;
    // Records every stop call on projections made by grant, so teardown can prove the projection
    // was stopped exactly once.
    private final List<String> projectionStops = new ArrayList<>();

    @Before
    public void installTheStandInLibraries() throws Exception {
        // Android sets the app's native library folder on a device; Robolectric leaves it null.
        app = (DlApplication) RuntimeEnvironment.getApplication();
        // Android fills nativeLibraryDir on a device, but here a folder under the cache directory
        // takes that role.
        File libDir = new File(app.getCacheDir(), "lib/arm64");
        libDir.mkdirs();
        // One file from java.library.path is copied under both library names, so each lookup by
        // name finds a file.
        File standIn = Paths.get(System.getProperty("java.library.path"), "libAndroidDLM.so").toFile();
        for (String name : new String[] {"libAndroidDLM.so", "libDisplayLinkManager.so"}) {
            Files.copy(standIn.toPath(), new File(libDir, name).toPath());
        }
        // Pointing nativeLibraryDir at the folder must happen before the service is created,
        // because onCreate looks for the libraries there.
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        controller = Robolectric.buildService(DisplayLinkService.class);
        // Clears the Host shadows' shared state, such as the OpenDevice.closed counter, so a count
        // asserted later reflects only the current test.
        Host.reset();
    }

    /** Creates the service's parts as onCreate does once SharedObjectVerifier has passed. */
    private DisplayLinkService startedBehindTheCheck() {
        // The real onCreate still runs here, and on this path the service stops itself when the
        // check fails; the parts built below then take over from that failed start.
        DisplayLinkService service = controller.create().get();
        LibraryLocator platform = app.appLogic.resources;
        NativeDriver driver = new NativeDriver();
        MediaProjectionDisplayCreator creator = new MediaProjectionDisplayCreator(
                service, service, new MediaProjectionHolder(service));
        container = new DisplayContainer(new DisplayEnvironment(driver, creator));
        NativeDriverListener listener = new NativeDriverListener(container);
        DisplayLinkServiceLogic logic = new DisplayLinkServiceLogic(service, service, service,
                driver, listener, new ServiceBundle(new UsbConstants(), new DriverSettings()),
                creator, platform, new SharedObjectVerifier(platform), new SleepReceiverFactory(),
                new FirmwareLoader(platform, new FileOpener(service)));
        // A result of 0 is required before any wiring, because the listener and the files path
        // must already be bound in the driver.
        assertEquals(0, driver.create(listener, platform.filesDir.getPath()));
        LogFacade.flushBuffer(driver);
        // This static flag is what isRunning reports; it is set by hand because the failed
        // onCreate path leaves it false.
        DisplayLinkServiceLogic.running = true;
        logic.displayHandler = new UsbDeviceController(service, driver, service, logic.config.settings);
        logic.sleepReceiver = SleepReceiverFactory.create(service, driver);
        // Swapping the private logic field makes later onStartCommand and onDestroy calls use
        // these parts, not the ones from onCreate.
        ReflectionHelpers.setField(service, "logic", logic);
        return service;
    }

    private void detect(DisplayLinkService service, String deviceName) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Passing true also grants USB permission for the device, so detection can open it without
        // a permission prompt.
        shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice(deviceName, 0x17E9), true);
        service.onStartCommand(new Intent("com.valrara.ACTION_DETECT_DEVICES"), 0, 1);
        // Each display runs its own thread, and idling that looper runs its posted work before the
        // test's asserts read the results.
        for (DlDisplay display : container.displays.values()) {
            shadowOf(display.thread.getLooper()).idle();
        }
    }

    private Intent grant() {
        // Every other projection method keeps its default behaviour; only stop is overridden, so
        // teardown can count the calls.
        return Host.captureGrant(new IMediaProjection.Default() {
            @Override
            public void stop() {
                projectionStops.add("stop");
            }
        });
    }

    @Test
    public void serviceStartNotifiesCopiesFirmwareAndRefusesTheStandInLibraries() throws Exception {
        // Only onCreate runs here, with no hand-built logic, so the library check fails as it
        // would on these files.
        DisplayLinkService service = controller.create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DisplayLinkService_01", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        assertEquals("Display adapter service",
                notifications.getNotificationChannel("DisplayLinkService_01").getName());
        // Every firmware asset must reach filesDir byte for byte, which shows the copy ran before
        // the check stopped the service.
        for (String asset : DisplayLinkServiceLogic.FIRMWARE_ASSETS) {
            try (InputStream in = app.getAssets().open(asset)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(
                        new File(app.appLogic.resources.filesDir, asset).toPath()));
            }
        }
        assertTrue(ShadowLog.getLogsForTag("DisplayLinkManager-SharedObjectVerifier").stream()
                .anyMatch(log -> log.msg.equals("Load failed [2]")));
        // The service stopped itself after the failed check and isRunning stays false. Destroying
        // it afterwards leaves the flag unchanged.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DisplayLinkService.isRunning());
        controller.destroy();
        assertFalse(DisplayLinkService.isRunning());
    }

    @Test
    public void privilegedOrPermittedInstallsCreateDisplaysThroughTheDisplayManager() {
        // Three fresh services are built in turn: with neither the permission nor a system uid,
        // the capture handler is the MediaProjection one.
        assertTrue(captureHandlerOfANewService() instanceof MediaProjectionDisplayCreator);
        shadowOf(app).grantPermissions("android.permission.CAPTURE_VIDEO_OUTPUT");
        assertTrue(captureHandlerOfANewService() instanceof DisplayManagerDisplayCreator);
        // The permission is taken back before the uid is changed, so the third case shows that the
        // system uid alone is enough.
        shadowOf(app).denyPermissions("android.permission.CAPTURE_VIDEO_OUTPUT");
        ShadowProcess.setUid(Process.SYSTEM_UID);
        assertTrue(captureHandlerOfANewService() instanceof DisplayManagerDisplayCreator);
    }

    private Object captureHandlerOfANewService() {
        DisplayLinkService service = Robolectric.buildService(DisplayLinkService.class).create().get();
        return ReflectionHelpers.<DisplayLinkServiceLogic>getField(service, "logic").captureHandler;
    }

    @Test
    public void commandsReachTheCaptureHandlerAndTheUsbController() {
        DisplayLinkService service = startedBehindTheCheck();
        assertTrue(DisplayLinkService.isRunning());
        // A null intent is accepted, and the sticky result asks the platform to restart the
        // service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        detect(service, "/dev/bus/usb/001/002");
        assertEquals(1, container.displays.size());
        ShadowApplication host = shadowOf(app);
        // A new display with no projection yet starts MediaProjectionActivity to ask the user for
        // one.
        assertEquals(MediaProjectionActivity.class.getName(),
                host.getNextStartedActivity().getComponent().getClassName());
        // After the denial, the second detect adds a second display and asks for capture again.
        service.onStartCommand(new Intent("com.valrara.ACTION_CAPTURE_REQUEST_DENIED"), 0, 2);

        detect(service, "/dev/bus/usb/001/003");
        assertEquals(2, container.displays.size());
        assertEquals(MediaProjectionActivity.class.getName(),
                host.getNextStartedActivity().getComponent().getClassName());
        // The assert below checks that the grant leads to exactly one DisplayManager display with
        // this name, even though the container now holds two displays.
        service.onStartCommand(grant(), 0, 3);
        int created = 0;
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displays.getDisplays()) {
            created += display.getName().equals("DisplayLink (Stand-in Monitor)") ? 1 : 0;
        }
        assertEquals(1, created);
        controller.destroy();
    }

    @Test
    public void stopAfterASuccessfulStartReleasesEverything() {
        DisplayLinkService service = startedBehindTheCheck();
        NativeDriver driver = ReflectionHelpers.<DisplayLinkServiceLogic>getField(service, "logic").driver;
        detect(service, "/dev/bus/usb/001/002");
        service.onStartCommand(grant(), 0, 2);
        controller.destroy();

        // After destroy, neither the sleep receiver nor the USB receiver may still be registered
        // on the application.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof SleepBroadcastReceiver);
            assertFalse(receiver.broadcastReceiver instanceof UsbEventReceiver);
        }
        // The device is closed once, the container is empty, the driver is no longer valid and the
        // projection is stopped once, so each part was released a single time.
        assertEquals(1, Host.OpenDevice.closed);
        assertTrue(container.displays.isEmpty());
        assertFalse(driver.isValid());
        assertEquals(1, projectionStops.size());
        assertFalse(DisplayLinkService.isRunning());
    }
}
