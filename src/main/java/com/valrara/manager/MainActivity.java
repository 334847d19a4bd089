package com.valrara.manager;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.valrara.desktop.demo.R;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.service.DisplayLinkService;

/**
 * Handles launch intents. On ACTION_USB_DEVICE_ATTACHED it starts the DisplayLinkService if
 * needed and broadcasts the attached device on; any other action opens the UIActivity.
 * The activity always calls finish().
 */
public class MainActivity extends Activity {

    private static final String TAG = "DisplayLinkManager-MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogFacade.debug(TAG, "onCreate()");

        setContentView(R.layout.activity_main);

        // handle any incoming intents
        Intent intent = getIntent();
        // A launch with no intent or no action does nothing and only finishes.
        if ((intent != null) && (intent.getAction() != null)) {
            LogFacade.debug(TAG, "processIntents: intent = " + intent);

            // Only a USB attach touches the service. Every other action, including a plain
            // launcher start, opens UIActivity.
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                // start the DisplayLinkService if it's not running
                if(DisplayLinkService.isRunning()) {
                    LogFacade.debug(TAG, "startDlService: service is already running!");
                }
                else {
                    LogFacade.debug(TAG, "startDlService: starting service");
                    // service has not yet started, start it now
                    Intent newIntent = new Intent(this, DisplayLinkService.class);
                    this.startService(newIntent);
                }

                // Get the USB device that has been attached from the intent
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                LogFacade.debug(TAG,
                        "processIntents: usbDevice = " +
                        ((usbDevice == null) ? "null" : usbDevice.getDeviceName())
                );

                // send an intent to the DisplayLinkService
                Intent outgoingIntent = new Intent(
                        "com.valrara.ACTION_USB_DEVICE_ATTACHED"
                );

                // set the usb device as an extra so the DisplayLinkService can use it if needed
                outgoingIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);

                // Sent in both cases, after any start request, whether or not the service was
                // already running.
                sendBroadcast(outgoingIntent);

            } else {
                LogFacade.debug(TAG, "processIntents: starting UIActivity");
                startActivity(new Intent(this, UIActivity.class), null);
            }
        }

        // finish() runs on every path, so this activity never stays on screen.
        finish();
    }
}
