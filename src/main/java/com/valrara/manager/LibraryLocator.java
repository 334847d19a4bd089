/*
 * Chooses the directory where app files are written and finds the native library directory. The
 * constructor prefers mounted external storage, creating its app directory if needed, and falls
 * back to internal app storage. getLibraryDir falls back to the system library path when the app's
 * own native directory is absent.
 */
package com.valrara.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valrara.manager.logging.LogFacade;

import java.io.File;

public class LibraryLocator {
  private static final String LOG_TAG = "DisplayLinkManager-Resources";

  public Context context;
  public File filesDir;
  private final String systemLibDir;

  public LibraryLocator(Context context, StorageSource storage) {
    // Any 64-bit ABI means the system libraries are looked up under lib64.
    systemLibDir = Build.SUPPORTED_64_BIT_ABIS.length > 0
        ? "/system/lib64" : "/system/lib";

    this.context = context;

    boolean success = false;
    if (Environment.MEDIA_MOUNTED.equals(storage.getStorageState())) {
      filesDir = storage.getExternalFilesDir();
      success = filesDir.exists() || filesDir.mkdir();
    }
    if (!success) {
      filesDir = context.getFilesDir();
    }

    LogFacade.info(LOG_TAG, "App files dir = " + filesDir);
  }

  public String getLibraryDir() {
    String libDir = context.getApplicationInfo().nativeLibraryDir;
    if (!new File(libDir).exists()) {
      libDir = systemLibDir;
    }
    return libDir;
  }

  public static boolean isPrivileged() {
    // A privileged install runs as the system uid.
    return android.os.Process.myUid() == android.os.Process.SYSTEM_UID;
  }

  public static boolean isPreLollipop() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }
}
