package com.valrara.manager;

import android.content.Context;

import com.valrara.manager.logging.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Application level logic of the DisplayLink Manager. On creation it sets up
 * the {@link LibraryLocator} and writes information about the device to
 * DeviceInfo.txt in the application's files directory.
 */
public final class DlApplicationLogic {

    /**
     * Location details for the resources the DisplayLink Manager needs.
     */
    public LibraryLocator resources;

    /**
     * Boot the application logic.
     *
     * @param parent Context of the application which owns this object.
     */
    public DlApplicationLogic(Context parent) {

        LogFacade.debug(
                "DisplayLinkManager-DlApplicationLogic",
                "Initialising resources"
        );

        AndroidStorageSource storageSource =
                new AndroidStorageSource(this, parent);
        // resources must exist before its filesDir is read below.
        this.resources = new LibraryLocator(parent, storageSource);

        // collect device info and write it out to a file
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(this.resources);
        // The path is built with "/" under the locator's filesDir.
        String wholeFileName = deviceInfoCollector.resources.filesDir.getPath() +
                "/DeviceInfo.txt";

        // write to  file.
        try {
            File file = new File(wholeFileName);
            // Opening without append truncates any earlier DeviceInfo.txt, so each start rewrites
            // it with fresh data.
            FileOutputStream out = new FileOutputStream(file);
            try {
                OutputStreamWriter outputStream = new OutputStreamWriter(out);
                // Written in the platform default charset.
                outputStream.write(DeviceInfoCollector.collectDeviceInfo());
                outputStream.close();
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LogFacade.error(
                    "DisplayLinkManager-DeviceInfoCollector",
                    "File write failed: " + e.toString()
            );
        }
    }
}
