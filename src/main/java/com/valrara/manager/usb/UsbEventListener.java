/*
 * Callbacks the broadcast receiver uses to report USB attach, permission and detach events.
 */
package com.valrara.manager.usb;

import android.hardware.usb.UsbDevice;

public interface UsbEventListener {
  void onDeviceAttached(UsbDevice device);

  void onPermissionResult(UsbDevice device, boolean permissionGranted);

  void onDeviceDetached(UsbDevice device);
}
