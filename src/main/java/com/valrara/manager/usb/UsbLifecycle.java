package com.valrara.manager.usb;

/**
 * UsbDeviceController implements both methods under its single lock.
 */
public interface UsbLifecycle {
  /**
   * Unregisters the USB receiver and detaches all attached devices.
   */
  void shutdown();

  /**
   * Evaluates the currently connected USB devices.
   */
  void refresh();
}
