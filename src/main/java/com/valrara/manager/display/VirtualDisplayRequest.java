package com.valrara.manager.display;

import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

/**
 * Data required to create a new VirtualDisplay, userspace side
 *
 * Passed to the library to create a new VirtualDisplay instance
 *
 */
public final class VirtualDisplayRequest {
  public int width;
  public int height;
  public int dpi;
  public String name;
  public Surface surface;
  public VirtualDisplay.Callback callback;
  public Handler handler;

  /**
   *  Initialise all data elements of the VirtualDisplayRequest instance.
   *
   *  Uses a default density of 160
   *
   */
  public VirtualDisplayRequest(int width, int height, String name, Surface surface,
      VirtualDisplay.Callback callback, Handler handler) {
    this.width = width;
    this.height = height;
    // Always 160, whatever the size; a 1920x1080 request still gets 160 dpi.
    this.dpi = DisplayMetrics.DENSITY_DEFAULT;
    this.name = name;
    this.surface = surface;
    // DlDisplayLogic passes a null callback.
    this.callback = callback;
    this.handler = handler;
  }
}
