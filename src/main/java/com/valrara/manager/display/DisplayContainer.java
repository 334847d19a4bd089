package com.valrara.manager.display;

import android.annotation.SuppressLint;

import com.valrara.manager.logging.LogFacade;

import java.util.HashMap;

/**
 * Helper class to hold the collection of active DisplayLink monitors
 */
@SuppressLint("UseSparseArrays")
public class DisplayContainer {
  // Constants
  private final static String TAG = "DisplayLinkService-DlDisplayContainer";

  public DisplayEnvironment environment;

  // Define our Display container that uses HashMap.
  public HashMap<Long, DlDisplay> displays = new HashMap<Long, DlDisplay>();
  // Look up DlDisplay objects from their encoder reference.

  public DisplayContainer(DisplayEnvironment environment) {
    this.environment = environment;
  }

  public void updateMonitorInfo(long encoder, MonitorInfo info) {
    // encoder is boxed to Long here, so entries must be stored under Long keys to be found.
    DlDisplay targetDisplay = displays.get(encoder);

    if (targetDisplay != null) {
      LogFacade.info("DisplayLinkService-DlDisplayContainer", 
          "Updating monitor info for " + targetDisplay);
      LogFacade.debug("DisplayLinkService-DlDisplay", "onUpdateMonitorInfo");
      MonitorInfoUpdater r = new MonitorInfoUpdater(targetDisplay, info);
      // Posted so the update runs on that display's own thread, with the rest of its work.
      targetDisplay.handler.post(r);
    } else {
      // Hex matches the encoder format in DlDisplayLogic.toString.
      LogFacade.error(TAG, "Tried to update a display that is not present. encoder=0x" + Long.toHexString(encoder));
    }
  }
}
