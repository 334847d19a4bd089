package com.valrara.manager;

import android.content.Context;

import com.valrara.manager.logging.LogFacade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class that encapsulates platform specific code for opening
 * data files and assets for use within the DlApplication.
 */
public final class FileOpener {

    /**
     * Only openAsset() uses this. createOutputStream() is static and needs no context.
     */
    private Context context;

    /**
     * Only allow instantiation with an Android {@link Context}, which is used
     * to reach the application's assets.
     */
    public FileOpener(Context context) {
        this.context = context;
    }

    /**
     * Utility function to open an output stream for the requested file.
     *
     * @param filePath Location at which to write the file.
     * @param fileName Name for the new file.
     *
     * @return {@link BufferedOutputStream} for the requested file, or null on
     *         failure. A file will be created if one with an equivalent name
     *         is not found at filePath.
     */
    public static BufferedOutputStream createOutputStream(
            final String filePath,
            final String fileName) {
        BufferedOutputStream bufferedStream = null;

        File file = new File(filePath, fileName);
        // An existing file is not touched here, but it is truncated when the stream opens below.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogFacade.error(
                        "DisplayLinkManager-DataStore",
                        "Unable to create file '" + fileName
                        + "' in directory '" + filePath + "' for writing"
                );
                // Both failure paths return null, so callers must check before writing.
                return bufferedStream;
            }
        }

        FileOutputStream fileStream;
        try {
            fileStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            LogFacade.error(
                    "DisplayLinkManager-DataStore",
                    "Unable to create output file stream for file '"
                    + fileName + "' in directory '" + filePath + "'"
            );
            return bufferedStream;
        }

        // The caller owns the returned stream and must close it. Buffered bytes reach the file
        // only on flush or close.
        bufferedStream = new BufferedOutputStream(fileStream);
        return bufferedStream;
    }

    /**
     * Wraps an input stream for the named asset in a buffered stream.
     * No enforcement of file type is performed.
     *
     * @param fileName Name of the asset to be wrapped.
     *
     * @return Open {@link BufferedInputStream} for the named asset, or null if
     *         it could not be opened.
     */
    public final BufferedInputStream openAsset(final String fileName) {
        // Asset names are relative to the assets folder. A missing asset throws an IOException and
        // yields null.
        BufferedInputStream bufferedStream = null;
        try {
            // The caller owns the returned stream and must close it.
            bufferedStream = new BufferedInputStream(context.getResources().
                    getAssets().open(fileName));
        } catch (IOException e) {
            LogFacade.error(
                    "DisplayLinkManager-DataStore",
                    "Unable to create buffered input stream for file '"
                    + fileName + "'"
            );
            return null;
        }
        return bufferedStream;
    }
}
