/*
 * Looks up the system DisplayManager once, at construction, and exposes it to the package so
 * DisplayManagerDisplayCreator can create virtual displays through it; the context and settings
 * are only stored.
 */
package com.valrara.manager.display;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.valrara.manager.LibraryLocator;

public final class DisplayManagerProvider {
    private Context context;
    private LibraryLocator settings;
    DisplayManager displayManager;


    public DisplayManagerProvider(Context context, LibraryLocator settings) {
        this.context = context;
        this.settings = settings;
        this.displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
    }
}
