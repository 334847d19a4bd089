/*
 * Registers itself for screen on and off broadcasts at construction, unless the device name is in
 * the excluded list. Each broadcast it receives is forwarded to the native driver as an event
 * code.
 */
package com.valrara.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrara.manager.logging.LogFacade;

import java.util.List;

/**
 * If we aren't on a blacklisted hardware, then listen for the sleep & wake broadcasts
 * and notify the driver when we see them.
 */
public class SleepBroadcastReceiver extends BroadcastReceiver {
  private static final String LOG_TAG = "DisplayLinkService-SleepBroadcastReceiver";

  public final Context context;
  /**
   * Records whether registerReceiver was called in the constructor.
   */
  public final boolean registered;
  private final NativeDriver driver;

  public SleepBroadcastReceiver(Context context, NativeDriver driver, String device, List<String> excludedDevices) {
    this.context = context;
    this.driver = driver;

    registered = !excludedDevices.contains(device);
    if (registered) {
      LogFacade.debug(LOG_TAG, "Registering for sleep events");
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      // Registration happens in the constructor, so the receiver is live as soon as it is built.
      this.context.registerReceiver(this, filter);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    LogFacade.debug(LOG_TAG, "onReceive: action = " + action);

    // phone sleep / wake
    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
      // Screen off sends event 0 and screen on sends 1; any other action is ignored.
      driver.notifyEvent(0);
    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
      driver.notifyEvent(1);
    }
  }
}
