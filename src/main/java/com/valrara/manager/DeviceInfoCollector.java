package com.valrara.manager;

import android.os.Build;

import java.util.Locale;

/**
 * Collects information about the Android device.
 */
public final class DeviceInfoCollector {
    /**
     * Resources required by the Android DisplayLinkManager
     */
    LibraryLocator resources;

    /**
     * Creation only allowed with an instance of the required resources object.
     *
     * @param resources Required resources. Must be initialised.
     */
    public DeviceInfoCollector(LibraryLocator resources) {
        this.resources = resources;
    }

    /**
     * Collect device info and return it in a string
     * @return string containing information about the device
     */
    static String collectDeviceInfo() {
        // Builds one "Label: value" line per field, with labels padded so values line up. Lines
        // are joined with newlines, with no trailing newline.
        String LS = "\n";
        String deviceInfo = "";
        deviceInfo += "Board:          " + Build.BOARD;
        deviceInfo += LS + "Bootloader:     " + Build.BOOTLOADER;
        deviceInfo += LS + "Brand:          " + Build.BRAND;
        deviceInfo += LS + "Device:         " + Build.DEVICE;
        deviceInfo += LS + "Display:        " + Build.DISPLAY;
        deviceInfo += LS + "Fingerprint:    " + Build.FINGERPRINT;
        deviceInfo += LS + "Hardware:       " + Build.HARDWARE;
        deviceInfo += LS + "Host:           " + Build.HOST;
        deviceInfo += LS + "ID:             " + Build.ID;
        deviceInfo += LS + "Kernel:         " + System.getProperty("os.version");
        deviceInfo += LS + "Locale:         " + Locale.getDefault();
        deviceInfo += LS + "Manufacturer:   " + Build.MANUFACTURER;
        deviceInfo += LS + "Model:          " + Build.MODEL;
        deviceInfo += LS + "Product:        " + Build.PRODUCT;
        deviceInfo += LS + "Serial:         " + Build.SERIAL;
        // Every ABI, including the last, is followed by ", ", for example "arm64-v8a, armeabi-v7a,
        // ".
        deviceInfo += LS + "Supported ABIs: ";

        // Build.SUPPORTED_ABIS exists only from Lollipop (API 21). Before that, only the primary
        // CPU_ABI is listed.
        if(LibraryLocator.isPreLollipop()) {
        // getting list of supported abis in pre-lollipop way
            deviceInfo += Build.CPU_ABI + ", ";
        }
        else {
        // getting list of supported abis in lollipop and up way
            for (String s : Build.SUPPORTED_ABIS) {
                deviceInfo += s + ", ";
            }
        }
        deviceInfo += LS + "Tags:           " + Build.TAGS;
        // Build.TIME is printed as raw milliseconds since the epoch.
        deviceInfo += LS + "Time:           " + Build.TIME;
        deviceInfo += LS + "Type:           " + Build.TYPE;
        deviceInfo += LS + "User:           " + Build.USER;
        deviceInfo += LS + "Version Codename:    " + Build.VERSION.CODENAME;
        deviceInfo += LS + "Version Incremental: " + Build.VERSION.INCREMENTAL;
        deviceInfo += LS + "Version Release:     " + Build.VERSION.RELEASE;
        deviceInfo += LS + "Version SDK:         " + Build.VERSION.SDK_INT;

        return deviceInfo;
    }
}
