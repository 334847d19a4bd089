/*
 * Holder pairing the USB constants and driver settings objects so both travel as one value.
 */
package com.valrara.manager.usb;

import com.valrara.manager.DriverSettings;

public class ServiceBundle {
    public UsbConstants usbConstants;
    public DriverSettings settings;

    public ServiceBundle(UsbConstants usbConstants, DriverSettings settings) {
        this.usbConstants = usbConstants;
        this.settings = settings;
    }

}
