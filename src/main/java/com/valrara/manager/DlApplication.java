package com.valrara.manager;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.valrara.desktop.demo.R;

/**
 * Application class. This is the main entry point for the DisplayLink Manager.
 */
public class DlApplication extends Application {

    /**
     * Object containing global application logic.
     */
    public DlApplicationLogic appLogic;

    /**
     * Utility function that wraps {@link Toast} notifications in code that prepends the application
     * name to any messages.
     *
     * @param context Context from which the toast should be sent.
     * @param message Message to be sent via toast notification.
     */
    public static void showToast(final Context context,
                                 final CharSequence message)
    {
        // The message gets the app_name string and a colon in front of it. LENGTH_LONG keeps the
        // toast up longer than LENGTH_SHORT would.
        CharSequence mergedMessage = context.getString(R.string.app_name) + ": " + message;
        Toast.makeText(context, mergedMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        // appLogic is set here, before any activity is created, so UIActivity can read it in its
        // own onCreate().
        super.onCreate();

        // Create the application object that acts as a container for application level logic.
        // Kept in a public field so it can be reached through the application object.
        this.appLogic = new DlApplicationLogic(this);
    }

}
