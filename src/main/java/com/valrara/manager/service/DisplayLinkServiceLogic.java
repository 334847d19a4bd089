/*
 * Holds the collaborators and state that DisplayLinkService builds in onCreate and uses across its
 * lifecycle callbacks. The service reads and writes the package-private fields directly, so
 * sleepReceiver and displayHandler are filled in only after the driver starts. Static members
 * cover the expiry date, the license check and the running flag, and copyFirmwareAssets writes the
 * bundled firmware packages into the app's files directory for the native driver.
 */
package com.valrara.manager.service;

import android.content.Context;

import com.valrara.manager.DlApplication;
import com.valrara.manager.FileOpener;
import com.valrara.manager.FirmwareLoader;
import com.valrara.manager.LibraryLocator;
import com.valrara.manager.NativeDriver;
import com.valrara.manager.NativeDriverListener;
import com.valrara.manager.SharedObjectVerifier;
import com.valrara.manager.SleepBroadcastReceiver;
import com.valrara.manager.SleepReceiverFactory;
import com.valrara.manager.display.CaptureListener;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.usb.ServiceBundle;
import com.valrara.manager.usb.UsbLifecycle;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the state shared by the {@link DisplayLinkService} while it runs.
 */
public final class DisplayLinkServiceLogic {

    private static final String LOG_TAG = "DisplayLinkService-DisplayLinkServiceLogic";

    private static final String FIRMWARE_LOG_TAG = "DisplayLinkService-FirmwareCopier";

    /** Trial expiration date in dd-MM-yyyy form; empty when the build does not expire. */
    static final String EXPIRY_DATE = "";

    /**
     * Each name is read as an asset and written under the same name into filesDir, where the
     * driver is pointed at creation.
     */
    public static final String[] FIRMWARE_ASSETS = {
            "ella-dock-release.spkg",
            "firefly-monitor-release.spkg",
            "ridge-dock-release.spkg"
    };

    /**
     * Written only by DisplayLinkService: set after driver creation succeeds and cleared in
     * onDestroy.
     */
    static boolean running = false;

    DisplayLinkService service;
    Context context;
    ServiceStopper stopper;
    NativeDriver driver;
    NativeDriverListener driverListener;
    ServiceBundle config;
    CaptureListener captureHandler;
    LibraryLocator platformInfo;
    SharedObjectVerifier platformChecker;

    private SleepReceiverFactory powerHelper;
    SleepBroadcastReceiver sleepReceiver;
    UsbLifecycle displayHandler;
    private DlApplication application;
    private FirmwareLoader firmwareLoader;

    public DisplayLinkServiceLogic(DisplayLinkService service,
                                   Context context, ServiceStopper stopper,
                                   NativeDriver driver,
                                   NativeDriverListener driverListener,
                                   ServiceBundle config,
                                   CaptureListener captureHandler,
                                   LibraryLocator platformInfo,
                                   SharedObjectVerifier platformChecker,
                                   SleepReceiverFactory powerHelper,
                                   FirmwareLoader firmwareLoader) {
        this.service = service;
        this.context = context;
        this.stopper = stopper;
        this.driver = driver;
        this.driverListener = driverListener;
        this.config = config;
        this.captureHandler = captureHandler;
        this.platformInfo = platformInfo;
        this.platformChecker = platformChecker;
        this.powerHelper = powerHelper;
        this.firmwareLoader = firmwareLoader;
        // The application object is taken from the given context, so that context must belong to a
        // DlApplication, or the cast fails.
        this.application = (DlApplication) this.context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Parses EXPIRY_DATE as day-month-year, which gives the start of that day in the default time
     * zone. If parsing fails, the error is logged and the calendar keeps the current time.
     */
    static Calendar getExpirationDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
        try {
            calendar.setTime(sdf.parse(EXPIRY_DATE));
        } catch (ParseException e) {
            LogFacade.error(LOG_TAG, "Date could not be parsed, expiration date has NOT been set.");
        }
        LogFacade.info(LOG_TAG, "Expiration date: " + sdf.format(calendar.getTime()));
        return calendar;
    }

    /**
     * Always returns true.
     */
    static boolean isLicensed() {
        return true;
    }

    /**
     * Firmware packages are copied one by one, and a failure on one is only logged, so the others
     * are still attempted. An asset that cannot be read, giving null, is skipped without a log
     * entry here.
     */
    final void copyFirmwareAssets() {
        for (String assetFileName : FIRMWARE_ASSETS) {
            byte[] data = firmwareLoader.readAsset(assetFileName);
            if (data != null) {
                String path = firmwareLoader.resources.filesDir.getPath();
                if (data == null) {
                    LogFacade.error(FIRMWARE_LOG_TAG,
                            "Null passed in for the data for writing firmware asset file:" + assetFileName);
                } else {
                    // A null stream means the file could not be opened; the error is logged and
                    // the loop moves to the next asset.
                    BufferedOutputStream stream = FileOpener.createOutputStream(path, assetFileName);
                    if (stream == null) {
                        LogFacade.error(FIRMWARE_LOG_TAG,
                                "Unable to open for writing firmware asset file:" + path + "/" + assetFileName);
                    } else {
                        try {
                            // The whole array is written in one call, so each destination file is
                            // replaced by the full asset content.
                            stream.write(data, 0, data.length);
                        } catch (FileNotFoundException e) {
                            LogFacade.error(FIRMWARE_LOG_TAG,
                                    "File '" + assetFileName + "' not found in directory '" + path + "' for writing");
                        } catch (IOException e) {
                            LogFacade.error(FIRMWARE_LOG_TAG,
                                    "General IOException when trying to write to file '" + path + "/" + assetFileName);
                        } finally {
                            // Flushes the buffered data to disk and releases the file
                            try {
                                stream.close();
                            } catch (IOException e) {
                                LogFacade.error(FIRMWARE_LOG_TAG,
                                        "General IOException when trying to write to file '" + path + "/" + assetFileName);
                            }
                        }
                    }
                }
            }
        }
    }
}
