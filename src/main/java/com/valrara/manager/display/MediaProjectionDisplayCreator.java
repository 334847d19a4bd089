/*
 * Creates virtual displays through a MediaProjection, which needs the user to grant capture
 * permission first. Every call is passed, under one lock, to the current DisplayCreatorState,
 * whose handler returns the next state. NullState queues the first request and launches the
 * permission activity. PendingState queues further requests until processCaptureEvent delivers the
 * user's answer, and ProcessingState creates displays at once. When the state becomes
 * ProcessingState, the queued requests are served in insertion order and the queue is emptied.
 */
package com.valrara.manager.display;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;

import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.service.ServiceStopper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Responsible for dealing with MediaProjection objects, and creation of
 * VirtualDisplays from them
 */
public final class MediaProjectionDisplayCreator
    implements DisplayCreator, CaptureListener {
  /**
   * Guards state and pendingRequests; the three state-driven entry points hold it, and the state
   * classes change pendingRequests only from inside those calls.
   */
  private final Object lock = new Object();

  /**
   * LinkedHashMap keeps requests in arrival order and holds at most one pending request per
   * listener; a second request from the same listener replaces the first.
   */
  Map<VirtualDisplayListener, VirtualDisplayRequest> pendingRequests =
          new LinkedHashMap<VirtualDisplayListener, VirtualDisplayRequest>();

  private DisplayCreatorState state = new NullState(this);

  Context context;
  ServiceStopper service;
  MediaProjectionHolder projectionHolder;

  /**
   * Create a new MediaProjectionDisplayCreator object
   *
   * @param context environment in which this will be used.
   */
  public MediaProjectionDisplayCreator(Context context, ServiceStopper service,
      MediaProjectionHolder projectionHolder) {
    this.context = context;
    this.service = service;
    this.projectionHolder = projectionHolder;
  }

  // ==================================================================== //
  //  public functions from interface CaptureListener                     //
  // ==================================================================== //
  @Override
  public final void stopCapture() {
    // Nothing happens before permission has been granted, because the projection is only set in
    // PendingState.
    if (this.projectionHolder.projection != null) {
      this.projectionHolder.projection.stop();
    }
  }

  @Override
  public final void
  processCaptureEvent(Intent intent) {
    synchronized (this.lock) {
      this.state = this.state.onProcessCaptureEvent(intent);
      // The queue is drained whenever the resulting state is ProcessingState. When the state
      // already was ProcessingState, the queue is empty, because requests in that state are served
      // at once.
      if (this.state.getClass() == ProcessingState.class) {
        for (Iterator<Map.Entry<VirtualDisplayListener, VirtualDisplayRequest>> i =
             this.pendingRequests.entrySet()
                 .iterator();
             i.hasNext();)
        {
          Map.Entry<VirtualDisplayListener, VirtualDisplayRequest> e = i.next();
          this.createVirtualDisplayForClient(e.getKey(), e.getValue());
        }
        this.pendingRequests.clear();
      }
    }
  }

  // ==================================================================== //
  // public functions from interface DisplayCreator                       //
  // ==================================================================== //
  @Override
  public final void
  cancelVirtualDisplayRequest(VirtualDisplayListener client) {
    synchronized (this.lock) {
      this.state = this.state.onCancelVirtualDisplayRequest(client);
    }
  }

  @Override
  public final void
  requestVirtualDisplay(VirtualDisplayListener client,
      VirtualDisplayRequest request)
  {
    synchronized (this.lock) {
      this.state = this.state.onRequestVirtualDisplay(client, request);
    }
  }

  // ==================================================================== //
  // local functions                                                      //
  // ==================================================================== //
  final void
  createVirtualDisplayForClient(VirtualDisplayListener client,
      VirtualDisplayRequest request)
  {
    LogFacade.info("DisplayLinkService-MediaProjectionDisplayCreator",
        "Creating virtual display for client " + client);

    // Runs with the lock held, from the drain loop or from ProcessingState; by then PendingState
    // has set the projection, since ProcessingState is only entered after that succeeds.
    VirtualDisplay virtualDisplay =
        this.projectionHolder.projection
            .createVirtualDisplay(request.name,
                request.width, request.height, request.dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                  | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                request.surface, request.callback, request.handler);

    if (virtualDisplay == null) {
      LogFacade.error("DisplayLinkService-MediaProjectionDisplayCreator",
          "createVirtualDisplayForClient: API returned null VirtualDisplay"
              + client);
    } else {
      client.onVirtualDisplayCreated(virtualDisplay);
    }
  }
}
