/*
 * Exercises the native driver together with logging, USB device handling and screen sleep events.
 * Each test creates a fresh NativeDriver whose listener feeds a DisplayContainer, while Host's
 * shadows replace UsbManager permission requests and UsbDeviceConnection behaviour. Results are
 * read from the container's displays, from Host's recorded requests and close counts, and from the
 * driver.log file that the driver writes in its data folder.
 */
package com.valrara.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.valrara.manager.display.DisplayContainer;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.usb.UsbDeviceController;
import com.valrara.manager.usb.UsbEventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 11 to 13: the driver and logging, USB devices, sleep and wake. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.UsbService.class, Host.OpenDevice.class})
public class DriverJobsTest {
    private DlApplication app;
    private File dataDir;
    private NativeDriver driver;
    private DisplayContainer container;
    private NativeDriverListener listener;

    @Before
    public void createDriver() {
        // Host keeps its recordings in static fields, so they are cleared before each test to keep
        // counts such as closed starting at zero.
        Host.reset();
        app = (DlApplication) RuntimeEnvironment.getApplication();
        dataDir = app.appLogic.resources.filesDir;
        driver = new NativeDriver();
        container = Host.displaysOf(driver);
        listener = new NativeDriverListener(container);
        assertEquals(0, driver.create(listener, dataDir.getPath()));
    }

    @After
    public void destroyDriver() {
        // Tests that destroy the driver themselves are fine here, since destroy does nothing once
        // valid is false.
        driver.destroy();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers registered by the app run on the main looper, so the broadcast is only
        // delivered when that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(UsbDevice device, boolean granted) {
        // Sends the reply that the USB service would deliver for the controller's permission
        // request, using the same action the recorded PendingIntent carries.
        broadcast(new Intent("com.valrara.ACTION_USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private void unplug(UsbDevice device) {
        // Removing the device first means that anything the controller reads from UsbManager while
        // handling the detach no longer lists it.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Test
    public void logsAreBufferedUntilTheDriverIsValidThenReplayed() throws Exception {
        // Replaying once and then destroying leaves no valid driver, so the logging calls that
        // follow must go to LogFacade's buffer.
        LogFacade.flushBuffer(driver);
        driver.destroy();
        ShadowLog.clear();
        // 150 messages overflow the buffer: messages 0 to 99 are kept, so it holds 100, and the
        // remaining 50 infos plus the error are lost.
        for (int i = 0; i < 150; i++) {
            LogFacade.info("Job11", "message " + i);
        }
        LogFacade.error("Job11", "dropped error");
        assertEquals(1, ShadowLog.getLogsForTag("Job11").size());

        // A second driver writes to its own folder, so its driver.log holds only the replay and
        // what follows it.
        File secondDir = new File(app.getCacheDir(), "second");
        secondDir.mkdirs();
        NativeDriver second = new NativeDriver();
        assertEquals(0, second.create(listener, secondDir.getPath()));
        // The replay prefixes each kept message with (Buffered) and adds one buffer-full warning
        // after message 99.
        LogFacade.flushBuffer(second);
        LogFacade.warn("Job11", "straight to the driver");
        second.destroy();

        String log = Host.driverLog(secondDir);
        assertTrue(log.contains("I Job11: (Buffered) message 0\n"));
        assertTrue(log.contains("I Job11: (Buffered) message 99\n"));
        assertFalse(log.contains("message 100\n"));
        assertFalse(log.contains("dropped error"));
        String full = "W DisplayLinkManager-Logger: (Buffered) Message buffer full, new messages will be lost!\n";
        // Equal first and last positions prove that the warning appears once, although 51 messages
        // overflowed.
        assertEquals(log.indexOf(full), log.lastIndexOf(full));
        assertTrue(log.indexOf(full) > log.indexOf("message 99\n"));
        // Once the buffer has been flushed into a valid driver, logging goes straight through
        // without the (Buffered) prefix.
        assertTrue(log.endsWith("W Job11: straight to the driver\n"));
    }

    @Test
    public void usbDevicesAreAskedForOneAtATimeAttachedDetachedAndShutDown() {
        UsbManager usb = app.getSystemService(UsbManager.class);
        // Three adapters share vendor 0x17E9; other has a different vendor and, although
        // permitted, never produces a display.
        UsbDevice permitted = Host.usbDevice("/dev/bus/usb/001/002", 0x17E9);
        UsbDevice waiting = Host.usbDevice("/dev/bus/usb/001/003", 0x17E9);
        UsbDevice alsoWaiting = Host.usbDevice("/dev/bus/usb/001/004", 0x17E9);
        UsbDevice other = Host.usbDevice("/dev/bus/usb/001/005", 0x1234);
        shadowOf(usb).addOrUpdateUsbDevice(permitted, true);
        shadowOf(usb).addOrUpdateUsbDevice(waiting, false);
        shadowOf(usb).addOrUpdateUsbDevice(alsoWaiting, false);
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        List<String> stops = new ArrayList<>();
        UsbDeviceController controller = new UsbDeviceController(app, driver,
                () -> stops.add("stop"), new DriverSettings());

        // The controller asks for permission for one waiting device at a time, even though two are
        // waiting.
        assertEquals(1, Host.UsbService.requested.size());
        assertEquals("com.valrara.ACTION_USB_PERMISSION",
                shadowOf(Host.UsbService.answers.get(0)).getSavedIntent().getAction());
        // No display appears while a request is outstanding, not even for the adapter that already
        // has permission.
        assertTrue(container.displays.isEmpty());
        UsbDevice refused = Host.UsbService.requested.get(0);
        // Which waiting device is asked first is not fixed, so the test names the other one from
        // the first request.
        UsbDevice asked = refused.equals(waiting) ? alsoWaiting : waiting;
        answer(refused, false);
        // A refusal moves on to the next waiting device rather than asking the refused one again.
        assertEquals(Arrays.asList(refused, asked), Host.UsbService.requested);
        shadowOf(usb).addOrUpdateUsbDevice(asked, true);
        answer(asked, true);
        // Once the last request is answered, both permitted adapters, permitted and asked, are
        // attached to the driver.
        assertEquals(2, container.displays.size());
        controller.refresh();
        // refresh asks nothing new, since every matching device has already been granted or
        // refused.
        assertEquals(2, Host.UsbService.requested.size());

        unplug(permitted);
        assertEquals(1, container.displays.size());
        assertEquals(1, Host.OpenDevice.closed);
        // The stop callback waits until the last display is gone.
        assertTrue(stops.isEmpty());
        unplug(asked);
        assertTrue(container.displays.isEmpty());
        assertEquals(Arrays.asList("stop"), stops);

        shadowOf(usb).addOrUpdateUsbDevice(permitted, true);
        // The app's own attach action attaches an already permitted device at once.
        broadcast(new Intent("com.valrara.ACTION_USB_DEVICE_ATTACHED").putExtra(UsbManager.EXTRA_DEVICE, permitted));
        assertEquals(1, container.displays.size());
        UsbDevice plugged = Host.usbDevice("/dev/bus/usb/001/006", 0x17E9);
        shadowOf(usb).addOrUpdateUsbDevice(plugged, false);
        broadcast(new Intent("com.valrara.ACTION_USB_DEVICE_ATTACHED").putExtra(UsbManager.EXTRA_DEVICE, plugged));
        // An unpermitted new adapter gets its own request, after the two earlier ones.
        assertEquals(Arrays.asList(refused, asked, plugged), Host.UsbService.requested);
        controller.shutdown();
        assertTrue(container.displays.isEmpty());
        // Three closes in all: the two unplugs, plus the re-attached permitted device that
        // shutdown closed.
        assertEquals(3, Host.OpenDevice.closed);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof UsbEventReceiver);
        }
    }

    @Test
    public void sleepAndWakeReachTheDriverExceptOnExcludedDevices() throws Exception {
        SleepBroadcastReceiver receiver = SleepReceiverFactory.create(app, driver);
        assertTrue(receiver.registered);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The driver logs screen off as sleep and screen on as wake, in that order, at the end of
        // driver.log.
        assertTrue(Host.driverLog(dataDir).endsWith("event: sleep\nevent: wake\n"));

        // With this device name, the factory hands back a receiver it never registered, so screen
        // events do not reach the driver.
        ShadowBuild.setDevice("b3");
        SleepBroadcastReceiver excluded = SleepReceiverFactory.create(app, driver);
        assertFalse(excluded.registered);
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver == excluded);
        }
    }
}
