package com.valrara.manager.display;

import android.content.Context;

import com.valrara.manager.LibraryLocator;
import com.valrara.manager.service.ServiceStopper;

/**
 * This aggregates various elements together
 *
 * @exclude
 *
 */
public final class DisplayServiceConfig {
  // LibraryLocator - it has settings for a number of modules
  public LibraryLocator settings;

  // Service
  public Context context;
  public ServiceStopper service;

  /**
   * Aggregate settings, context and service
   */
  public
  DisplayServiceConfig(LibraryLocator settings, Context context, ServiceStopper service) {
    // References are stored as passed; nothing here checks them for null.
    this.settings = settings;
    this.context = context;
    this.service = service;
  }

}
