/*
 * Reads a device serial, returning the text (Unknown) below Lollipop, where UsbDevice has no
 * getSerialNumber.
 */
package com.valrara.manager.usb;

import android.hardware.usb.UsbDevice;
import android.os.Build;

public class UsbSerialUtils {
  public static String readSerial(UsbDevice device) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "(Unknown)" : device.getSerialNumber();
  }
}
