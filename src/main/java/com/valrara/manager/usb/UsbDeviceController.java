/*
 * Tracks USB devices with the vendor id below and connects each to the native driver once access
 * is granted. A device found by refresh or an attach broadcast goes into granted if it already has
 * permission, otherwise into pending. Permission is requested for one pending device at a time,
 * and the granted devices are opened and given sessions only once pending is empty. Denied devices
 * are skipped until attached again, and the service is asked to stop whenever nothing is attached,
 * pending or granted. One lock guards all state, and each public entry point takes it.
 */
package com.valrara.manager.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.valrara.manager.DriverSettings;
import com.valrara.manager.NativeDriver;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.service.ServiceStopper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class UsbDeviceController implements UsbLifecycle, UsbEventListener {
    private static final String TAG = "DisplayLinkService-DeviceController";
    // DisplayLink USB vendor id
    static final int DISPLAYLINK_VENDOR_ID = 0x17E9;

    /**
     * Guards every set and permissionPending; the private helpers below assume it is already held.
     */
    private final Object lock = new Object();
    /**
     * Holds sessions, not devices, so membership is checked by scanning with matchesDevice.
     */
    private Set<UsbDeviceSession> attachedDevices = new HashSet<UsbDeviceSession>();
    private Set<UsbDevice> pendingDevices = new LinkedHashSet<UsbDevice>();
    /**
     * A denied device is not queued again by evaluateDevices until it is attached anew.
     */
    private Set<UsbDevice> deniedDevices = new HashSet<UsbDevice>();
    private Set<UsbDevice> grantedDevices = new LinkedHashSet<UsbDevice>();
    private Context context;
    private UsbManager usbManager;
    private NativeDriver driver;
    private ServiceStopper service;
    private DriverSettings settings;
    private UsbEventReceiver receiver;
    /**
     * True from requestPermission until its result arrives, so at most one request is outstanding.
     */
    private boolean permissionPending = false;

    public UsbDeviceController(Context context, NativeDriver driver,
                               ServiceStopper service, DriverSettings settings) {
        this.context = context;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.driver = driver;
        this.service = service;
        receiver = new UsbEventReceiver(this);
        this.settings = settings;

        LogFacade.info(TAG, "Registering for USB events");
        final IntentFilter filter = new IntentFilter(UsbEventReceiver.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbEventReceiver.ACTION_USB_PERMISSION);
        // Registered before refresh because refresh may already request permission, and its result
        // arrives only as a broadcast to this receiver.
        this.context.registerReceiver(receiver, filter);

        refresh();
    }

    //This method MUST be called within synchronized(lock) block
    private void evaluateDevices() {
        LogFacade.debug(TAG, "Evaluating devices");
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            if (dev.getVendorId() == DISPLAYLINK_VENDOR_ID && !isAttached(dev)) {
                if (hasPermission(dev)) {
                    LogFacade.debug(TAG, "Adding granted permission entry for " + dev.getDeviceName());
                    grantedDevices.add(dev);
                } else if (!deniedDevices.contains(dev)) {
                    LogFacade.debug(TAG, "Adding pending permission request for " + dev.getDeviceName());
                    pendingDevices.add(dev);
                }
            }
        }
        // Requests or connects before checking idleness, so a device that was just opened keeps
        // the service running.
        requestNextPermission();
        stopIfIdle();
    }

    //This method MUST be called within synchronized(lock) block
    private void connectDevice(UsbDevice device) {
        if (isAttached(device)) {
            LogFacade.warn(TAG, "Not adding USB device " + device.getDeviceName() +
                "; Device already attached");
        } else {
            // A null connection is only logged and the device is kept in no set, so it is tried
            // again on a later evaluation while it still has permission.
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                LogFacade.error(TAG, "Not adding USB device " + device.getDeviceName() +
                    "; UsbManager failed to open device");
            } else {
                UsbDeviceSession dev = new UsbDeviceSession(this, device, connection, driver);
                attachedDevices.add(dev);
                LogFacade.info(TAG, "Added DlUsbDevice " + dev);
            }
        }
    }

    //This method MUST be called within synchronized(lock) block
    private void stopIfIdle() {
        // Denied devices do not count, so a denied-only state stops the service, while an open
        // permission request keeps it alive with nothing attached.
        if (attachedDevices.isEmpty() && pendingDevices.isEmpty() && grantedDevices.isEmpty()) {
            LogFacade.info(TAG, "No permitted or permission pending devices; stopping service.");
            service.requestStop();
        }
    }

    //This method MUST be called within synchronized(lock) block
    private boolean hasPermission(UsbDevice dev) {
        return usbManager.hasPermission(dev);
    }

    //This method MUST be called within synchronized(lock) block
    private void requestNextPermission() {
        // onPermissionResult clears this flag and calls back here, which moves the queue on.
        if (permissionPending) {
            LogFacade.debug(TAG, "Permission request outstanding");
            return; // Still waiting for response
        }
        Iterator<UsbDevice> pf = pendingDevices.iterator();
        if (pf.hasNext()) {
            UsbDevice dev = pf.next();
            LogFacade.info(TAG, "Requesting permission for " + dev.getDeviceName());
            // The reply comes back as the ACTION_USB_PERMISSION broadcast, which the receiver
            // forwards to onPermissionResult.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(UsbEventReceiver.ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(dev, pendingIntent);
            permissionPending = true;
        } else if (!grantedDevices.isEmpty()) {
            // When no device is waiting for a permission request, connect the devices
            // we have permission for.
            LogFacade.debug(TAG, "All permission requests resolved - adding permission granted devices");
            // Granted devices are opened only once pending is empty, e.g. with two devices found,
            // both are opened after the second answer, not after the first.
            for (Iterator<UsbDevice> gi = grantedDevices.iterator(); gi.hasNext(); ) {
                connectDevice(gi.next());
            }
            // Cleared even for devices that failed to open; a later evaluation picks them up again
            // while they keep permission.
            grantedDevices.clear();
        }
    }

    //This method MUST be called within synchronized(lock) block
    private boolean isAttached(UsbDevice device) {
        // A linear scan is needed because the set holds sessions, which never equal a UsbDevice.
        for (Iterator<UsbDeviceSession> i = attachedDevices.iterator(); i.hasNext(); ) {
            if (i.next().matchesDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the currently connected USB devices.
     */
    @Override
    public void refresh() {
        synchronized (lock) {
            evaluateDevices();
        }
    }

    @Override
    public void onDeviceAttached(UsbDevice device) {
        synchronized (lock) {
            // An attach clears an earlier denial, so evaluateDevices requests permission for a
            // device that has none.
            pendingDevices.remove(device); // Remove any previous record of this device
            if (!hasPermission(device)) {
                LogFacade.info(TAG, "No permission to use device " + device.getDeviceName());
                // A denial is forgotten only while the device still lacks permission; a device
                // that has permission goes straight to granted in evaluateDevices.
                deniedDevices.remove(device);
            }
            evaluateDevices();
        }
    }

    @Override
    public void onPermissionResult(UsbDevice device, boolean permissionGranted) {
        synchronized (lock) {
            LogFacade.info(TAG, "Permission " + (permissionGranted ? "granted" : "denied") +
                " for device " + device.getDeviceName());
            pendingDevices.remove(device);
            permissionPending = false;
            if (permissionGranted) {
                grantedDevices.add(device);
            } else {
                // The denial keeps the device out of pending until a later attach broadcast clears
                // the entry.
                deniedDevices.add(device);
            }
            requestNextPermission();
            stopIfIdle();
        }
    }

    @Override
    public void onDeviceDetached(UsbDevice device) {
        synchronized (lock) {
            pendingDevices.remove(device);
            grantedDevices.remove(device);

            for (Iterator<UsbDeviceSession> i = attachedDevices.iterator(); i.hasNext(); ) {
                UsbDeviceSession dev = i.next();
                if (dev.matchesDevice(device)) {
                    LogFacade.info(TAG, "Removing DlUsbDevice " + dev);
                    dev.detach();
                    i.remove();
                    // connectDevice refuses a device that is already attached, so at most one
                    // session matches and the scan can stop.
                    break;
                }
            }

            stopIfIdle();
        }
    }

    /**
     * Unregisters the USB receiver and detaches all attached devices.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            try {
                // Unregistering an unregistered receiver throws IllegalArgumentException, which is
                // caught so the sessions below are still detached.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                LogFacade.error(TAG, "Tried to unregister a broadcast receiver that was not registered");
            }

            for (Iterator<UsbDeviceSession> i = attachedDevices.iterator(); i.hasNext(); ) {
                i.next().detach();
            }
            attachedDevices.clear();
        }
    }

}
