/*
 * Binds one opened USB device to the native driver. The constructor passes the connection's file
 * descriptor and raw descriptors to the driver, logging any non-zero result. detach tells the
 * driver the device is gone and closes the connection. The controller creates one per connected
 * device and finds it again through matchesDevice.
 */
package com.valrara.manager.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.valrara.manager.NativeDriver;
import com.valrara.manager.logging.LogFacade;

class UsbDeviceSession {
    private static final String TAG = "DisplayLinkService-DeviceController";

    final UsbDeviceController controller;
    private UsbDevice device;
    private String serial;
    private UsbDeviceConnection connection;
    private NativeDriver driver;
    /**
     * This name is the key in both native driver calls, so attach and detach pass the same value.
     */
    private String deviceName;

    public UsbDeviceSession(UsbDeviceController controller, UsbDevice device,
                            UsbDeviceConnection connection, NativeDriver nativeDriver) {

        this.controller = controller;
        this.device = device;
        this.connection = connection;
        driver = nativeDriver;
        deviceName = device.getDeviceName();

        // We have permission, attach the device to the native driver
        int fd = connection.getFileDescriptor();
        byte[] rawDescriptorByteArray = connection.getRawDescriptors();
        serial = UsbSerialUtils.readSerial(device);

        LogFacade.info(TAG, "Attaching device " + deviceName +
            " serial = " + serial +
            " fileDescriptor = " + fd +
            " rawDescriptors.length = " + rawDescriptorByteArray.length);

        // A failed attach is only logged, and the controller still keeps the session.
        int retVal = driver.usbDeviceAttached(deviceName, fd, rawDescriptorByteArray, rawDescriptorByteArray.length);

        if (retVal != 0) {
            LogFacade.error(TAG, "Failed to attach DlUsbDevice " + this + ", NativeDriver returned " + retVal);
        }
    }

    public void detach() {
        LogFacade.info(TAG, "Detaching device " + deviceName);
        driver.usbDeviceDetached(deviceName);
        // The connection is nulled after closing, so toString then reports connected = false.
        connection.close();
        connection = null;
    }

    public boolean matchesDevice(UsbDevice dev) {
        return dev.equals(device);
    }

    @Override
    public String toString() {
        return "dev = " + deviceName +
            " VID = 0x" + Integer.toHexString(device.getVendorId()) +
            " PID = 0x" + Integer.toHexString(device.getProductId()) +
            " serial = " + serial +
            " connected = " + (connection != null);
    }
}
