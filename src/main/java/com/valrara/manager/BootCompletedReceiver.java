/*
 * Starts DisplayLinkService on any broadcast this receiver gets, whatever its action, choosing the
 * start call by the platform version.
 */
package com.valrara.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valrara.manager.service.DisplayLinkService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DisplayLinkService.class);
        // From Oreo on, startForegroundService is used, since background starts of a plain service
        // are restricted there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
        }
        else {   // Oreo and later
            context.startForegroundService(serviceIntent);
        }
    }
}
