package com.valrara.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.valrara.desktop.demo.R;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.service.DisplayLinkService;

/**
 * Activity used purely to request screen capture from the Android
 * OS, see {@link android.media.projection.MediaProjection}.
 *
 * <p>
 *     This activity is a relay that shows the capture request dialog for the user
 *     to accept and passes the result back to the {@link DisplayLinkService}.
 * </p>
 */
public class MediaProjectionActivity extends Activity {

    private static final String TAG = "DisplayLinkManager-MediaProjectionActivity";

    /**
     * Receives the user's answer to the capture dialog. The request code is not checked because
     * only one request is ever made. On a grant, the result intent is forwarded to the service as
     * an extra. On a denial, only the action is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        LogFacade.debug(TAG,
                "onActivityResult: "
                + "requestCode=" + requestCode
                + " resultCode=" + resultCode
                + " resultData=" + resultData
        );

        Intent intent = new Intent(this, DisplayLinkService.class);

        // Any result other than RESULT_OK, such as a cancelled or dismissed dialog, takes the
        // denied branch.
        if (resultCode == Activity.RESULT_OK) {
            LogFacade.info(TAG, "Capture request granted");
            intent.setAction("com.valrara.ACTION_CAPTURE_REQUEST_GRANTED");
            intent.putExtra(
                    "com.valrara.EXTRA_CAPTURE_REQUEST_RESULT_INTENT",
                    resultData
            );
        }
        else {
            LogFacade.info(TAG, "Capture request denied");
            intent.setAction("com.valrara.ACTION_CAPTURE_REQUEST_DENIED");
        }

        LogFacade.debug(TAG, "onActivityResult: calling startService");
        // The service learns the outcome either way, and then this relay closes itself.
        this.startService(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogFacade.debug(TAG, "Handling onCreate()");
        super.onCreate(savedInstanceState);

        // Show the same view to indicate that something is happening
        setContentView(R.layout.activity_main);

        LogFacade.info(TAG, "Requesting screen capture from MediaProjectionManager");
        MediaProjectionManager manager =
                (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE)
        ;

        // Create the intent that asks the user whether screen capture may be enabled.
        Intent intent = manager.createScreenCaptureIntent();

        // Send the intent. the results of this operation propagate into
        // onActivityResult().
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
