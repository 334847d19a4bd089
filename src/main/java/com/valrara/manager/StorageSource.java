package com.valrara.manager;

import java.io.File;

/**
 * Abstracts the storage requests made by the {@link DlApplicationLogic}.
 */
public interface StorageSource {

    /**
     * Request the external storage state.
     *
     * @return A state string as reported by android.os.Environment.
     */
    public String getStorageState();

    /**
     * Folder into which application specific data can be written externally.
     *
     * @return The external files directory.
     */
    public File getExternalFilesDir();
}
