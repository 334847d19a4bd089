package com.valrara.manager;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class SleepReceiverFactory {

    /** Blacklisted devices; manager will not listen for sleep/wake events on these devices. */
    private static final List<String> excludedDevices = Arrays.asList("b3");

    public static SleepBroadcastReceiver create(Context context, NativeDriver driver) {
        return new SleepBroadcastReceiver(context, driver, Build.DEVICE, excludedDevices);
    }
}
