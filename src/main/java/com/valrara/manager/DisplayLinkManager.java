package com.valrara.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valrara.manager.logging.LogFacade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for issue reporting: zipping and deleting log files and reading the
 * application's version name.
 */
public final class DisplayLinkManager {
    /**
     * Resources required by the Android DisplayLinkManager.
     */
    LibraryLocator resources;

    /**
     * Creation only allowed with an instance of the required resources object.
     *
     * @param resources Required resources. Must be initialised.
     * @param context Context used to read package information.
     */
    public DisplayLinkManager(LibraryLocator resources, Context context) {
        this.resources = resources;
        this.context = context;
    }

    /**
     * Context used to fetch PackageManager data for the application.
     */
    Context context;

    /**
     * Deletes the given files, logging any that could not be deleted.
     *
     * @param files Files to delete.
     */
    static void deleteFiles(File[] files) {
        // A null array throws. Each deletion is tried on its own, so one failure does not stop the
        // rest.
        for (File file : files) {
            if (!file.delete()) {
                LogFacade.warn("DisplayLinkManager-IssueReporter",
                        "Unable to delete file: " + file.toString());
            }
        }
    }

    /**
     * Takes an array of file objects and outputs a single, zipped, logfile
     * archive. Original files are not deleted and an existing archive file is
     * overwritten.
     *
     * @param files Files to be zipped and archived.
     * @param zipFile File into which the archive should be written.
     */
    static void zipFiles(File[] files, File zipFile) {
        // A single 1 KiB buffer is shared by all files.
        final int zipBuffer = 1024;

        byte[] buffer = new byte[zipBuffer];
        FileOutputStream outputStream = null;

        try {
            // Opening truncates any existing archive. If the file cannot be opened, nothing is
            // written.
            outputStream = new FileOutputStream(zipFile);
        } catch (FileNotFoundException e) {
            LogFacade.error("DisplayLinkManager-IssueReporter",
                    "Reporting failed. File not found " + zipFile.toString());
            return;
        }

        // Create the ZipOutputStream to write to the archive.
        ZipOutputStream zip = new ZipOutputStream(
                new BufferedOutputStream(outputStream));
        try {
            // Feed the input stream from each log into its zipstream entry
            for (File file : files) {

                // An unreadable input ends the whole loop through the catch below. Entries already
                // written stay in the archive, since close still runs.
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        zipBuffer);

                // Create the entry named after the input file and write it.
                ZipEntry entry = new ZipEntry(file.getName());
                // putNextEntry() closes the previous entry, so no closeEntry() call is needed.
                zip.putNextEntry(entry);

                // Copy the file from the local source to the zipped output.
                int count;
                try {
                    while ((count = origin.read(buffer, 0, zipBuffer)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } catch (IOException e) {
            LogFacade.error(
                    "DisplayLinkManager-IssueReporter",
                    "IOException occurred while zipping log archive for reporting"
            );
        } finally {
            try { // Always close the zip file.
                // Closing writes the archive's central directory and closes the file stream.
                // Without it, the archive cannot be read.
                zip.close();
            } catch (IOException e1) {
                // Can't do much more to indicate error.
                LogFacade.error(
                    "DisplayLinkManager-IssueReporter",
                    "IOException occurred whilst closing zip archive of logs."
                );
            }
        }
    }

    /**
     * Returns the application's version name, or "unknown" if it cannot be read.
     */
    final String getVersionName() {
        // Falls back to "unknown" only when the package lookup fails. A null versionName is
        // returned as it is.
        String version = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.error(
                    "DisplayLinkManager-IssueReporter",
                    "Could not get package info for:  "
                            + this.context.getPackageName()
            );
        }

        return version;
    }
}
