/*
 * Runs the display driver as a foreground Android service. onCreate wires a native driver, a
 * display creator, firmware copying and sleep handling into a DisplayLinkServiceLogic, then starts
 * the driver and USB controller, or asks itself to stop if any step fails. onStartCommand forwards
 * capture-consent and device-detection intents to that logic, and onDestroy releases its pieces.
 * The static running flag on the logic class records whether the driver came up.
 */
package com.valrara.manager.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.valrara.desktop.demo.R;
import com.valrara.manager.DlApplication;
import com.valrara.manager.DriverSettings;
import com.valrara.manager.FileOpener;
import com.valrara.manager.FirmwareLoader;
import com.valrara.manager.LibraryLocator;
import com.valrara.manager.NativeDriver;
import com.valrara.manager.NativeDriverListener;
import com.valrara.manager.SharedObjectVerifier;
import com.valrara.manager.SleepBroadcastReceiver;
import com.valrara.manager.SleepReceiverFactory;
import com.valrara.manager.display.CaptureListener;
import com.valrara.manager.display.DisplayContainer;
import com.valrara.manager.display.DisplayCreator;
import com.valrara.manager.display.DisplayEnvironment;
import com.valrara.manager.display.DisplayManagerDisplayCreator;
import com.valrara.manager.display.DisplayManagerProvider;
import com.valrara.manager.display.DisplayServiceConfig;
import com.valrara.manager.display.MediaProjectionDisplayCreator;
import com.valrara.manager.display.MediaProjectionHolder;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.usb.ServiceBundle;
import com.valrara.manager.usb.UsbConstants;
import com.valrara.manager.usb.UsbDeviceController;

import java.util.Calendar;

public class DisplayLinkService extends Service implements ServiceStopper {

    private static final String LOG_TAG = "DisplayLinkService-DisplayLinkService";

    private static final String LOGIC_LOG_TAG = "DisplayLinkService-DisplayLinkServiceLogic";

    private static final String NOTIFICATION_CHANNEL_ID = "DisplayLinkService_01";

    /**
     * Set once per onCreate and cleared in onDestroy; it holds every collaborator that the
     * lifecycle callbacks share.
     */
    private DisplayLinkServiceLogic logic;

    /**
     * Reads the static flag, which is true only between a successful driver creation and
     * onDestroy, so it can be queried without a service instance.
     */
    public static boolean isRunning() {
        return DisplayLinkServiceLogic.isRunning();
    }

    /**
     * Given to the logic and the USB controller as the stopper, so they can end the service;
     * stopSelf leads the system to call onDestroy.
     */
    @Override
    public final void requestStop() {
        stopSelf();
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through started
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The order matters: the logic object is built before any check that can fail, so that
     * onDestroy always has a logic instance to tear down.
     */
    @Override
    public void onCreate() {
        LogFacade.info(LOG_TAG, "Handling onCreate()");
        NativeDriver nativeDriver = new NativeDriver();
        DlApplication application = (DlApplication) getApplicationContext();
        LibraryLocator platform = application.appLogic.resources;
        DisplayServiceConfig displayConfig = new DisplayServiceConfig(
                platform, this, this);
        // Without the capture permission on an unprivileged install, displays go through
        // MediaProjection, and the user's consent comes back later as the capture intents handled
        // in onStartCommand.
        boolean hasCapturePermission = displayConfig.settings.context.checkPermission(
                "android.permission.CAPTURE_VIDEO_OUTPUT", android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        LogFacade.info("DisplayLinkService-VirtualDisplayCreatorFactory",
                "hasCapturePermission = " + hasCapturePermission);
        DisplayCreator displayCreator;
        // MediaProjection is used only when both the permission and privileged status are missing;
        // otherwise displays are created through DisplayManager.
        if (!hasCapturePermission && !LibraryLocator.isPrivileged()) {
            displayCreator = new MediaProjectionDisplayCreator(displayConfig.context,
                    displayConfig.service, new MediaProjectionHolder(displayConfig.context));
        } else {
            displayCreator = new DisplayManagerDisplayCreator(displayConfig.context,
                    new DisplayManagerProvider(displayConfig.context, displayConfig.settings));
        }
        DisplayEnvironment environment = new DisplayEnvironment(nativeDriver, displayCreator);
        DisplayContainer displayContainer = new DisplayContainer(environment);
        SharedObjectVerifier checker = new SharedObjectVerifier(platform);
        SleepReceiverFactory powerHelper = new SleepReceiverFactory();
        FirmwareLoader firmwareLoader =
                new FirmwareLoader(platform, new FileOpener(this));
        NativeDriverListener driverListener = new NativeDriverListener(displayContainer);
        ServiceBundle config = new ServiceBundle(new UsbConstants(), new DriverSettings());
        // The cast requires whichever creator was chosen to also implement CaptureListener,
        // because the consent intents are routed to it.
        CaptureListener captureListener = (CaptureListener) displayCreator;
        logic = new DisplayLinkServiceLogic(this, this, this,
                nativeDriver, driverListener,
                config, captureListener,
                platform, checker,
                powerHelper, firmwareLoader);

        LogFacade.debug(LOG_TAG, "startAsForeground");
        Notification.Builder builder;
        // Notification channels exist only from Android O onward, so older versions use the
        // channel-less builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
        } else {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.notification_channel_name);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        }
        // A foreground notification keeps the service from being reclaimed while it drives
        // displays; the id 1 identifies it for this service.
        startForeground(1,
                builder.setContentTitle(getString(R.string.app_name)).setContentText("is running")
                        .setSmallIcon(R.drawable.ic_stat_notify).setAutoCancel(true).build());

        // When an expiry date is configured and today is not before it, only a toast is shown and
        // the code falls through to stop the service.
        if (!DisplayLinkServiceLogic.EXPIRY_DATE.isEmpty()
                && !Calendar.getInstance().before(DisplayLinkServiceLogic.getExpirationDate())) {
            DlApplication.showToast(logic.context,
                    logic.context.getResources().getString(R.string.toast_trial_period_expired));
        } else {
            DisplayLinkServiceLogic.isLicensed();
            // Firmware is written into filesDir before the driver is created, because that same
            // directory path is handed to the driver at creation.
            logic.copyFirmwareAssets();
            if (logic.platformChecker.verify()) {
                LogFacade.info(LOGIC_LOG_TAG, "Creating native driver");
                boolean driverCreated = false;
                // A result of zero means success; any other code is logged and leads to the stop
                // request below.
                int resultCode = logic.driver.create(logic.driverListener, logic.platformInfo.filesDir.getPath());
                if (resultCode != 0) {
                    LogFacade.error(LOGIC_LOG_TAG, "Native driver creation failed with code " + resultCode);
                } else {
                    LogFacade.flushBuffer(logic.driver);
                    LogFacade.error(LOGIC_LOG_TAG,
                            "This is a message for production build testing and diagnostics only");
                    driverCreated = true;
                }
                // This is the only path that returns early; all earlier failures fall through to
                // requestStop, leaving sleepReceiver and displayHandler null.
                if (driverCreated) {
                    DisplayLinkServiceLogic.running = true;
                    logic.displayHandler = new UsbDeviceController(logic.context, logic.driver, logic.stopper,
                            logic.config.settings);
                    logic.sleepReceiver = SleepReceiverFactory.create(logic.context, logic.driver);
                    return;
                }
            }
        }
        // Reached on expiry, a failed verification or failed driver creation.
        logic.stopper.requestStop();
    }

    @Override
    public void onDestroy() {
        LogFacade.info(LOG_TAG, "Handling onDestroy()");
        DisplayLinkServiceLogic logic = this.logic;
        // Both the receiver and the USB controller are set only after a successful start, so each
        // is null-checked here.
        if (logic.sleepReceiver != null) {
            SleepBroadcastReceiver sleepReceiver = logic.sleepReceiver;
            if (sleepReceiver.registered) {
                try {
                    // The catch covers a receiver the system no longer holds; the exception is
                    // logged and teardown continues.
                    sleepReceiver.context.unregisterReceiver(sleepReceiver);
                } catch (IllegalArgumentException e) {
                    LogFacade.error("DisplayLinkService-SleepBroadcastReceiver",
                            "Tried to unregister a broadcast receiver that was not registered");
                }
            }
        }
        if (logic.displayHandler != null) {
            logic.displayHandler.shutdown();
        }
        logic.driver.destroy();
        LogFacade.info(LOGIC_LOG_TAG, "onDestroy: Native Driver destroyed successfully");
        logic.captureHandler.stopCapture();
        // Cleared after teardown so isRunning stops reporting true once the driver is destroyed.
        DisplayLinkServiceLogic.running = false;
        this.logic = null;
        LogFacade.info(LOG_TAG, "Exiting onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFacade.info(LOG_TAG, "Received " + intent + " flags=" + flags + " startId=" + startId);
        DisplayLinkServiceLogic logic = this.logic;
        // A null intent can arrive when the system restarts a START_STICKY service, so it is
        // treated as having no action.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Consent results are passed on even when the USB controller is absent, since the
                // capture handler exists from onCreate onward.
                if (action.equals("com.valrara.ACTION_CAPTURE_REQUEST_GRANTED")
                        || action.equals("com.valrara.ACTION_CAPTURE_REQUEST_DENIED")) {
                    logic.captureHandler.processCaptureEvent(intent);
                } else if (action.equals("com.valrara.ACTION_DETECT_DEVICES") && logic.displayHandler != null) {
                    logic.displayHandler.refresh();
                }
            }
        }
        // Asks the system to recreate the service if it is killed, which calls onCreate again.
        return START_STICKY;
    }
}
