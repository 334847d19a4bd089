/*
 * Initial state, before capture permission has been asked for. The first display request is
 * queued, the permission activity is launched, and the state moves to PendingState, which collects
 * further requests until the answer arrives. Other events fall to the base-class defaults.
 */
package com.valrara.manager.display;

import android.content.Intent;

import com.valrara.manager.MediaProjectionActivity;
import com.valrara.manager.logging.LogFacade;

/**
 * State prior to user's confirmation of capture permission.
 *
 */
final class NullState
    extends DisplayCreatorState
{
    final MediaProjectionDisplayCreator creator;

    NullState(MediaProjectionDisplayCreator mdc) {
        super(mdc);
        this.creator = mdc;
        this.stateName = "Null";
    }

    @Override
    final DisplayCreatorState
    onRequestVirtualDisplay(VirtualDisplayListener client,
            VirtualDisplayRequest request)
    {
        LogFacade.debug(TAG, "State(" + this.stateName + ") Event(onRequestVirtualDisplay): Launching MediaProjectionActivity for: " + client);

        creator.pendingRequests.put(client, request);

        Intent permissionRequestIntent = new Intent(creator.context, MediaProjectionActivity.class);
        // Starting an activity from a context that is not an Activity, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        creator.context.startActivity(permissionRequestIntent);

        return new PendingState(creator);
    }

  // Constants
  private final static String TAG =
      "DisplayLinkService-MediaProjectionDisplayCreator";
}
