/*
 * Pairs the native driver with the DisplayCreator so that both can be passed around as one
 * settings object.
 */
package com.valrara.manager.display;

import com.valrara.manager.NativeDriver;

/**
 * Aggregate holding settings for DisplayContainer
 *
 */
public final class DisplayEnvironment {

  public DisplayCreator creator;

  public NativeDriver driver;


  public DisplayEnvironment(NativeDriver driver, DisplayCreator creator) {
    this.creator = creator;
    this.driver = driver;
  }
}
