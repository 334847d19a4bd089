/*
 * State after capture permission is granted and a MediaProjection exists: each new display request
 * is served at once through createVirtualDisplayForClient, without queuing. Capture events and
 * cancellations fall to the base-class defaults, which log and keep this state, so a cancel here
 * does not undo a display already created.
 */
package com.valrara.manager.display;

import com.valrara.manager.logging.LogFacade;

/**
 * State used when capture permission has been confirmed.
 *
 */
class ProcessingState
    extends DisplayCreatorState
{
    final MediaProjectionDisplayCreator creator;

    @Override
    final DisplayCreatorState
    onRequestVirtualDisplay(VirtualDisplayListener client,
            VirtualDisplayRequest request)
    {
        LogFacade.debug(TAG, "State(" + this.stateName + ") Event(onRequestVirtualDisplay):");

        // Processing permissions, just establish another virtual
        // display.
        this.creator.createVirtualDisplayForClient(client, request);

        return this;
    }

    ProcessingState(MediaProjectionDisplayCreator creator) {
        super(creator);
        this.creator = creator;
        this.stateName = "Processing";
    }

    // Constants
    private final static String TAG = "DisplayLinkService-MediaProjectionDisplayCreator";



}
