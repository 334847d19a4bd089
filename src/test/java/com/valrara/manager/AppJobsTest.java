/*
 * Checks the app's user-facing jobs end to end under Robolectric. Each test builds activities,
 * clicks menu items or sends broadcasts, runs the main looper, and then inspects the files,
 * dialogs, started activities, started services and broadcasts that the shadows recorded. The
 * tests reach the app's own objects through the appLogic field of the DlApplication that
 * Robolectric creates for each test.
 */
package com.valrara.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.valrara.desktop.demo.R;
import com.valrara.manager.service.DisplayLinkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** Jobs 1 to 7 and 10 of the app, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The cast holds because Robolectric builds the application class that the manifest names.
     */
    private static DlApplication app() {
        return (DlApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, with no intent extras.
     */
    private static UIActivity uiActivity() {
        return Robolectric.buildActivity(UIActivity.class).setup().get();
    }

    /**
     * Under Robolectric's paused main looper, posted work waits until it is idled, so dialog
     * button handlers and queued broadcast deliveries only run here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartWritesDeviceInfoIntoTheExternalOrInternalFilesDir() throws Exception {
        // When the app starts, no external storage is mounted, so the app's locator falls back to
        // the internal files folder.
        File filesDir = app().appLogic.resources.filesDir;
        assertEquals(app().getFilesDir(), filesDir);
        String info = new String(Files.readAllBytes(new File(filesDir, "DeviceInfo.txt").toPath()));
        // The labels are padded to fixed columns and the file has no trailing newline after the
        // SDK line, so these checks depend on exact spacing.
        assertTrue(info.startsWith("Board:          " + Build.BOARD + "\n"));
        assertTrue(info.contains("\nManufacturer:   " + Build.MANUFACTURER + "\n"));
        assertTrue(info.endsWith("Version SDK:         " + Build.VERSION.SDK_INT));

        // Only a new LibraryLocator sees the mounted state; the app's existing locator keeps the
        // folder it chose at start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LibraryLocator external = new LibraryLocator(app(), new AndroidStorageSource(null, app()));
        assertEquals(app().getExternalFilesDir(null), external.filesDir);
    }

    @Test
    public void launcherOpensUIActivityWithItsThreeTexts() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity finishes itself right after starting UIActivity, so it does not stay open
        // behind it.
        assertTrue(main.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UIActivity.class.getName(), started.getComponent().getClassName());

        Activity ui = Robolectric.buildActivity(UIActivity.class, started).setup().get();
        TextView top = ui.findViewById(R.id.main_text_top);
        TextView centre = ui.findViewById(R.id.main_text_centre);
        TextView bottom = ui.findViewById(R.id.main_text_bottom);
        assertTrue(top.getText().toString().contains("Valrara Desktop"));
        assertTrue(centre.getText().length() > 0);
        // The bottom text is a Spanned whose first URLSpan carries a shop link built from
        // Build.MANUFACTURER, Build.DEVICE, the default Locale and Build.MODEL, in that order.
        URLSpan[] links = ((Spanned) bottom.getText()).getSpans(0, bottom.length(), URLSpan.class);
        assertEquals("https://www.example.com/shop?manufacturer=" + Build.MANUFACTURER + "&device="
                + Build.DEVICE + "&locale=" + Locale.getDefault() + "&model=" + Build.MODEL,
                links[0].getURL());
        // Without LinkMovementMethod the span would be shown, but taps on it would not open the
        // link.
        assertTrue(bottom.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void usbAttachStartsTheServiceAndBroadcastsTheDevice() {
        // 6121 is 0x17E9, the vendor id that DriverJobsTest uses for adapters.
        UsbDevice device = Host.usbDevice("/dev/bus/usb/001/002", 6121);
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        Activity main = Robolectric.buildActivity(MainActivity.class, attach).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(DisplayLinkService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // Only the newest broadcast is checked, since other broadcasts may have been sent before
        // it.
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.valrara.ACTION_USB_DEVICE_ATTACHED", sent.getAction());
        assertEquals(device, sent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        // An attach launch only starts the service and relays the device; UIActivity is not
        // opened.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void detectDevicesStartsTheServiceOrAsksTheRunningOneToDetect() {
        UIActivity ui = uiActivity();
        assertTrue(shadowOf(ui).clickMenuItem(R.id.menu_detect_devices));
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(DisplayLinkService.class.getName(), start.getComponent().getClassName());
        // When DisplayLinkServiceLogic.running is false, the click starts the service plainly,
        // with a null action.
        assertNull(start.getAction());

        // The static running flag is forced true so that the same click sends the detect action to
        // the service instead; finally resets it so a failed assertion cannot leave it set.
        ReflectionHelpers.setStaticField(
                com.valrara.manager.service.DisplayLinkServiceLogic.class, "running", true);
        try {
            shadowOf(ui).clickMenuItem(R.id.menu_detect_devices);
            assertEquals("com.valrara.ACTION_DETECT_DEVICES",
                    shadowOf(app()).getNextStartedService().getAction());
        } finally {
            ReflectionHelpers.setStaticField(
                    com.valrara.manager.service.DisplayLinkServiceLogic.class, "running", false);
        }
    }

    @Test
    public void reportIssueNoSendsNothingAndYesMailsTheZippedLogs() throws Exception {
        File filesDir = app().appLogic.resources.filesDir;
        File old = new File(filesDir, "old_report.zip");
        // Seeds one older archive, two files the report is expected to include and one it is
        // expected to skip; each file's content is just its name.
        for (String name : new String[] {"old_report.zip", "driver.log", "monitor.edid", "notes.txt"}) {
            Files.write(new File(filesDir, name).toPath(), name.getBytes());
        }
        UIActivity ui = uiActivity();
        shadowOf(ui).clickMenuItem(R.id.menu_report_issue);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report issue", shadowOf(dialog).getTitle().toString());

        // The No button dismisses the dialog and leaves the folder untouched, so the old archive
        // survives.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertNull(shadowOf(ui).getNextStartedActivity());
        assertTrue(old.exists());

        shadowOf(ui).clickMenuItem(R.id.menu_report_issue);
        // Yes deletes earlier zips, writes a fresh archive and starts a mail chooser for it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(old.exists());
        File[] archives = filesDir.listFiles(new ZipFileFilter(null));
        assertEquals(1, archives.length);
        // The archive name joins the app name, the version, Build.SERIAL, an eight-digit date and
        // a six-digit time with underscores.
        assertTrue(archives[0].getName().matches(
                "Valrara Desktop_1\\.0_" + Build.SERIAL + "_\\d{8}_\\d{6}\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archives[0])) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        Collections.sort(entries);
        // Only DeviceInfo.txt, driver.log and monitor.edid go in, so notes.txt and any zip are
        // left out; sorting makes the check independent of entry order.
        assertEquals("[DeviceInfo.txt, driver.log, monitor.edid]", entries.toString());

        Intent chooser = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Valrara Desktop 1.0 issue report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("describe"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is shared through a content URI under the app's FileProvider authority, and
        // the URI path ends in the archive's file name.
        assertEquals("content", attached.getScheme());
        assertEquals("com.valrara.desktop.demo.utilities.fileprovider", attached.getAuthority());
        assertTrue(attached.getPath().endsWith(archives[0].getName()));
    }

    @Test
    public void aboutShowsVersionBuildLicenceAndCopyrights() {
        UIActivity ui = uiActivity();
        shadowOf(ui).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About Valrara Desktop", shadowOf(dialog).getTitle().toString());
        String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
        assertTrue(text.startsWith("Version: 1.0\nBuilt: 2026-12-15\nUse of this software"));
        assertTrue(text.contains("Copyright \u00a9 2026 Valrara"));
        assertTrue(text.contains("libusb"));
    }

    @Test
    public void bootCompletedStartsTheForegroundService() {
        Application app = app();
        // The boot broadcast reaches the app's receiver, which starts DisplayLinkService; idle
        // lets the queued delivery run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(DisplayLinkService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void captureActivityRelaysTheUsersAnswerToTheService() {
        Activity granted = Robolectric.buildActivity(MediaProjectionActivity.class).setup().get();
        // MediaProjectionActivity asks for capture with startActivityForResult as soon as it is
        // created, and the test answers that request directly.
        Intent request = shadowOf(granted).getNextStartedActivityForResult().intent;
        Intent result = new Intent("projection-grant");
        shadowOf(granted).receiveResult(request, Activity.RESULT_OK, result);
        Intent sent = shadowOf(app()).getNextStartedService();
        assertEquals("com.valrara.ACTION_CAPTURE_REQUEST_GRANTED", sent.getAction());
        // The granted result intent travels to the service inside an extra, so the service gets
        // exactly what the system returned.
        assertEquals(result.getAction(), ((Intent) sent.getParcelableExtra(
                "com.valrara.EXTRA_CAPTURE_REQUEST_RESULT_INTENT")).getAction());
        assertTrue(granted.isFinishing());

        Activity denied = Robolectric.buildActivity(MediaProjectionActivity.class).setup().get();
        request = shadowOf(denied).getNextStartedActivityForResult().intent;
        // A cancel carries no data; the service is still told, with the denied action, and the
        // activity finishes either way.
        shadowOf(denied).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("com.valrara.ACTION_CAPTURE_REQUEST_DENIED",
                shadowOf(app()).getNextStartedService().getAction());
        assertTrue(denied.isFinishing());
    }
}
