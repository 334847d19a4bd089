package com.valrara.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Implementation of a {@link StorageSource} that works on the Android
 * operating system.
 */
final class AndroidStorageSource implements StorageSource {

    /**
     * The {@link DlApplicationLogic} instance using this storage source.
     */
    final DlApplicationLogic owner;

    /**
     * Kept so the external files directory can be resolved on each call.
     */
    Context context;

    /**
     * @param owner {@link DlApplicationLogic} which will use this object for
     * storage lookups.
     * @param context Context used to look up the external files directory.
     */
    AndroidStorageSource (
            DlApplicationLogic owner, Context context) {

        this.owner = owner;
        this.context = context;
    }

    /**
     * @return A String from the {@link Environment} class which indicates
     * the state of external (as opposed to internal) storage.
     *
     * @see Environment#getExternalStorageState()
     */
    @Override
    public final String getStorageState() {
        // Compare against constants such as Environment.MEDIA_MOUNTED before using external
        // storage.
        return Environment.getExternalStorageState();
    }

    /**
     * Thin wrapper for the application's external files directory.
     */
    @Override
    public final File getExternalFilesDir() {
        // Passing null asks for the root of the app's external files directory. The platform
        // returns null when shared storage is unavailable.
        return context.getExternalFilesDir(null);
    }
}
