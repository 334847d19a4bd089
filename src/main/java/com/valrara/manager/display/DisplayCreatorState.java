/*
 * Base state for the capture-permission state machine of MediaProjectionDisplayCreator: each
 * handler takes one event and returns the state to switch to. These defaults log the event and
 * keep the current state, so subclasses override only the events valid for them.
 */
package com.valrara.manager.display;

import android.content.Intent;

import com.valrara.manager.logging.LogFacade;

/**
 * State class used by DisplayCreator to verify capture-permission state.
 *
 */
class DisplayCreatorState {

  final MediaProjectionDisplayCreator owner;
  protected String stateName; // only used for logging

  protected DisplayCreatorState(MediaProjectionDisplayCreator owner) {
    this.owner = owner;
  }

  DisplayCreatorState onProcessCaptureEvent(Intent data) {
    LogFacade.error(TAG, "invalid State(" + stateName + ") Event(onProcessCaptureEvent)");
    return this;
  }

  /**
   * Cancelling when nothing is queued does no harm, so this default logs at debug level rather
   * than as an error.
   */
  DisplayCreatorState
  onCancelVirtualDisplayRequest(VirtualDisplayListener client) {
    LogFacade.debug(TAG, "Unnecessary call to State(" + stateName + ") Event(onCancelVirtualDisplayRequest)");
    return this;
  }

  DisplayCreatorState
  onRequestVirtualDisplay(VirtualDisplayListener client,
      VirtualDisplayRequest request)
  {
    LogFacade.error(TAG, "invalid State(" + stateName + ") Event(onRequestVirtualDisplay) for client:"+ client);
    return this;
  }

  // Constants
  private final static String TAG =
      "DisplayLinkService-MediaProjectionDisplayCreator";
}
