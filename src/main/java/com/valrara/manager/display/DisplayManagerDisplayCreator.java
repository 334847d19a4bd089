/*
 * Creates virtual displays directly through DisplayManager, with no user permission step, so the
 * CaptureListener methods do nothing or only log an error, and cancellation is ignored. Each
 * request is served synchronously: the display is created at once and handed to the listener, or
 * an error is logged when the API returns null.
 */
package com.valrara.manager.display;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;

import com.valrara.manager.LibraryLocator;
import com.valrara.manager.logging.LogFacade;

//API now has support for virtual displays. Use it.

public final class DisplayManagerDisplayCreator implements DisplayCreator, CaptureListener {
   // Constants
  private final static String TAG = "DisplayLinkService-DisplayManagerDisplayCreator";
  private Context context;
  private DisplayManagerProvider provider;


  public DisplayManagerDisplayCreator(Context context, DisplayManagerProvider displayManagerProvider) {
    this.context = context;
    this.provider = displayManagerProvider;
  }


  @Override
  public final void stopCapture() {
  }

  @Override
  public final void processCaptureEvent(Intent intent) {
    LogFacade.error(TAG, "Unexpected call to processCaptureEvent()!");
  }

  @Override
  public final void cancelVirtualDisplayRequest(VirtualDisplayListener client) {
    LogFacade.debug(TAG, "cancelVirtualDisplayRequest() called, ignoring");
  }

  @Override
  public final void requestVirtualDisplay(VirtualDisplayListener listener, VirtualDisplayRequest request) {
    VirtualDisplay virtualDisplay;

    // When isPreLollipop() is true, the shorter createVirtualDisplay overload without callback and
    // handler is used; otherwise the request's callback and handler are passed as well.
    if (LibraryLocator.isPreLollipop()) {
      virtualDisplay = provider.displayManager.createVirtualDisplay(request.name, request.width, request.height, request.dpi, request.surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
    } else {
      virtualDisplay = provider.displayManager.createVirtualDisplay(request.name, request.width, request.height, request.dpi, request.surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, request.callback, request.handler);
    }

    // A null display is only logged, so the listener is not called and gets no notice of the
    // failure.
    if (virtualDisplay == null) {
      LogFacade.error(TAG, "requestVirtualDisplay: API returned null VirtualDisplay" + listener);
    } else {
      listener.onVirtualDisplayCreated(virtualDisplay);
    }
  }

}
