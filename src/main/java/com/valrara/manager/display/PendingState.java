/*
 * Waits for the user's answer to the capture-permission request, queuing further display requests
 * and removing cancelled ones meanwhile. processCaptureEvent delivers the answer. A denial empties
 * the queue and returns to NullState. A grant obtains the MediaProjection and moves to
 * ProcessingState, after which MediaProjectionDisplayCreator serves the queue.
 */
package com.valrara.manager.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.valrara.manager.logging.LogFacade;

/**
 * State when capture permission requested but not currently confirmed by user
 *
 */
final class PendingState
    extends DisplayCreatorState
{
    final MediaProjectionDisplayCreator creator;

    PendingState(MediaProjectionDisplayCreator mdc) {
        super(mdc);

        this.creator = mdc;
        this.stateName = "Pending";
    }

    @Override
    final DisplayCreatorState
    onProcessCaptureEvent(Intent intent) {
        LogFacade.debug(TAG, "State(" + this.stateName + ")Event(onProcessCaptureEvent):");

        MediaProjectionHolder projectionHolder;
        boolean isInitialised;


        // Any action other than the denied action is treated as a grant. Clearing the queue on
        // denial means no listener is called back for those requests.
        if (intent.getAction().equals("com.valrara.ACTION_CAPTURE_REQUEST_DENIED")) {
            LogFacade.debug(TAG, "Capture permission was denied");
            creator.pendingRequests.clear();
            return new NullState(creator);
        } else {
            LogFacade.debug(TAG, "Capture permission was granted");
            projectionHolder = creator.projectionHolder;

            // The activity-result Intent carried as this extra is what getMediaProjection
            // receives, together with RESULT_OK.
            Intent mediaProjectionIntent = intent.getParcelableExtra("com.valrara.EXTRA_CAPTURE_REQUEST_RESULT_INTENT");

            // Create the projection once; an existing one is reused
            if (projectionHolder.projection == null) {
                LogFacade.debug(TAG, "Creating MediaProjectionManager");
                MediaProjectionManager manager = (MediaProjectionManager) projectionHolder.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The projection is stored in the shared holder, so stopCapture and
                // createVirtualDisplayForClient use this same instance.
                projectionHolder.projection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionIntent);
                isInitialised = (projectionHolder.projection != null);
            } else {
                isInitialised = true;
            }

            // On failure the service is asked to stop, and the state stays Pending with its queue
            // intact, so no displays are created.
            if (!isInitialised) {
                LogFacade.error(TAG, "mVirtualDisplayFactory.initialise returned null!. Stopping service");
                creator.service.requestStop();
                return this;
            }
        }

        return new ProcessingState(creator);
    }

@Override
    final DisplayCreatorState
    onCancelVirtualDisplayRequest(VirtualDisplayListener client) {
        VirtualDisplayRequest prev;

        // remove returns the previously queued request, so null means this client had nothing
        // queued.
        prev = creator.pendingRequests.remove(client);
        if (prev != null) {
            LogFacade.debug(TAG, "State(" + this.stateName + ")Event(onCancelVirtualDisplayRequest): Removing request from queue for client- " + client);
        } else {
            LogFacade.debug(TAG, "State(" + this.stateName + ")Invalid request. No outstanding requests for- " + client);
        }

        return this;
    }

    @Override
    final DisplayCreatorState
    onRequestVirtualDisplay(VirtualDisplayListener client,
            VirtualDisplayRequest request)
    {

        LogFacade.debug(TAG, "State(" + this.stateName + ")Event(onRequestVirtualDisplay): Queueing request for client:" + client);

        // put replaces any earlier queued request from the same client.
        creator.pendingRequests.put(client,request);

        return this;
    }

// Constants
    private final static String TAG = "DisplayLinkService-MediaProjectionDisplayCreator";
}
