/*
 * Each broadcast is handled while holding the receiver's own monitor. The device extra is read,
 * and broadcasts without a device or from another vendor are dropped. The action then picks which
 * listener method runs, with the permission result taken from its boolean extra.
 */
package com.valrara.manager.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.valrara.manager.logging.LogFacade;

// Receives USB attach, detach and permission broadcasts for DisplayLink
// devices and forwards them to the listener.
public class UsbEventReceiver extends BroadcastReceiver {
  /**
   * The controller's filter registers for this custom action rather than the platform attach
   * action, while detach uses the platform action.
   */
  static final String ACTION_USB_DEVICE_ATTACHED = "com.valrara.ACTION_USB_DEVICE_ATTACHED";
  /**
   * This is also the action of the PendingIntent the controller passes to requestPermission, so
   * the system's reply is routed here.
   */
  static final String ACTION_USB_PERMISSION = "com.valrara.ACTION_USB_PERMISSION";

  private static final String TAG = "DisplayLinkService-UsbBroadcastReceiver";

  // DisplayLink USB vendor id
  private int vendorId = UsbDeviceController.DISPLAYLINK_VENDOR_ID;
  private UsbEventListener listener;

  public UsbEventReceiver(UsbEventListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();
    LogFacade.debug(TAG, "mUsbReceiver.onReceive: action = " + action);

    // The listener call runs inside this monitor and then takes the controller's own lock as well.
    synchronized (this) {
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      LogFacade.debug(TAG, "mUsbReceiver.onReceive: device = " + (device == null ? "null" : device.getDeviceName()));

      if (device != null && device.getVendorId() == vendorId) {
        String serial = UsbSerialUtils.readSerial(device);
        if (ACTION_USB_DEVICE_ATTACHED.equals(action)) {
          LogFacade.info(TAG, "Received USB device attached Intent for " +
              device.getDeviceName() + " pid=0x" + Integer.toHexString(device.getProductId()) + " serial=" + serial);
          listener.onDeviceAttached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
          LogFacade.info(TAG, "Received USB device detached Intent for " +
              device.getDeviceName() + " pid=0x" + Integer.toHexString(device.getProductId()) + " serial=" + serial);
          listener.onDeviceDetached(device);
        } else if (ACTION_USB_PERMISSION.equals(action)) {
          LogFacade.info(TAG, "Received USB permission Intent for " +
              device.getDeviceName() + " pid=0x" + Integer.toHexString(device.getProductId()) + " serial=" + serial);
          // A missing extra is treated as denied.
          listener.onPermissionResult(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
      }
    }
  }
}
