package com.valrara.manager.display;

/**
 * Interface to allow DisplayLogic to request a VirtualDisplay
 *
 * Implemented by DisplayManagerDisplayCreator and
 * MediaProjectionDisplayCreator
 *
 */
public interface DisplayCreator {
  /**
   * The client is also the key for cancelVirtualDisplayRequest. The display may be delivered
   * before this returns or later.
   */
  public void requestVirtualDisplay(VirtualDisplayListener client, VirtualDisplayRequest request);
  public void cancelVirtualDisplayRequest(VirtualDisplayListener client);
}
