package com.valrara.manager;

import com.valrara.manager.logging.LogFacade;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helper class that reads DisplayLink firmware from the assets into memory.
 */
public final class FirmwareLoader {

    /**
     * Location details for the resources the DisplayLink Manager needs.
     */
    public LibraryLocator resources;

    /**
     * Opener used to reach the bundled assets.
     */
    private FileOpener assets;

    /**
     * @param resources Resources object containing the locations of the required
     * DisplayLink artefacts.
     * @param assets Opener for the files bundled with the application.
     */
    public FirmwareLoader(LibraryLocator resources, FileOpener assets) {
        this.resources = resources;
        this.assets = assets;
    }

    /**
     * Reads the whole of the named asset.
     *
     * @param assetName Name of the asset to read.
     * @return The asset's contents, or null if it could not be read.
     */
    public final byte[] readAsset(final String assetName) {
        // Every failure path returns null, never a partial buffer.
        byte[] data = null;

        // Open the input stream.
        BufferedInputStream assetStream = assets.openAsset(assetName);
        if (null == assetStream) {
            LogFacade.error(
                    "DisplayLinkService-FirmwareCopier",
                    "Unable to open firmware asset file:" + assetName
            );
            return data;
        }

        // Copy the asset's data into an in-memory buffer.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The asset is read in 16 KiB (16384-byte) chunks, but the whole of it still ends up in
        // memory at once.
        final int size = 16384;
        byte[] assetBuffer = new byte[size];

        int assetBytesRead = 0;
        do {

            try {
                // read() may return fewer bytes than requested. A return of -1 marks the end of
                // the asset.
                assetBytesRead = assetStream.read(assetBuffer, 0, size);
            } catch (IOException e) {
                LogFacade.error(
                        "DisplayLinkService-FirmwareCopier",
                        "Failure reading from firmware asset file:" + assetName
                );
                closeAsset(assetStream);
                return data;
            }

            // Skips the final -1 so a negative length never reaches write().
            if (0 <= assetBytesRead) {
                byteStream.write(assetBuffer, 0, assetBytesRead);
            }

        } while (assetBytesRead != -1);
        closeAsset(assetStream);

        try {
            byteStream.flush();
        } catch (IOException e) {
            LogFacade.error(
                    "DisplayLinkService-FirmwareCopier",
                    "Failed to flush to internal buffer stream."
            );
            return data;
        }

        data = byteStream.toByteArray();
        return data;
    }

    /**
     * Closes an asset stream that has been read; a failure to close loses no data.
     */
    private static void closeAsset(final BufferedInputStream assetStream) {
        try {
            assetStream.close();
        } catch (IOException e) {
            // The asset was only read, so there is nothing to save.
        }
    }
}
