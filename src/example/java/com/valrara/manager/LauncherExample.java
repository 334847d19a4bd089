/*
 * Runs the app's launch path as a tap on the launcher icon would and prints what the opened screen
 * shows, with no assertions, so it fails only when a step throws or a view is missing.
 */
package com.valrara.manager;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.valrara.desktop.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start example: Robolectric, as the Android host, creates DlApplication from the manifest and
 * launches MainActivity as the launcher does, then opens the UIActivity that it starts and prints
 * the three texts that UIActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Takes the intent MainActivity handed to startActivity, so UIActivity is built with
        // exactly the component and extras MainActivity chose.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        Activity ui = Robolectric.buildActivity(UIActivity.class, started).setup().get();
        for (int id : new int[] {R.id.main_text_top, R.id.main_text_centre, R.id.main_text_bottom}) {
            System.out.println(((TextView) ui.findViewById(id)).getText());
        }
    }
}
