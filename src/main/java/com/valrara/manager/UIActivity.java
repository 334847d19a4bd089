/*
 * Main screen of the app: fills three text views with formatted HTML strings, and offers an
 * options menu that starts DisplayLinkService or sends it a detect request, asks for confirmation
 * of an issue report, or shows an About dialog. Both dialogs are built on first use and kept in
 * fields, so later selections show the same instance. setupTextView is the shared formatter that
 * renders each string as HTML with clickable links.
 */
package com.valrara.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.valrara.desktop.demo.R;
import com.valrara.manager.logging.LogFacade;
import com.valrara.manager.service.DisplayLinkService;

import java.util.Locale;

public class UIActivity extends Activity {

    /**
     * Null until the first About selection, then reused for every later one.
     */
    private AlertDialog aboutDialog = null;
    private AlertDialog reportIssueDialog = null;
    /**
     * Created in onCreate from the application's LibraryLocator, with this activity as the
     * context.
     */
    DisplayLinkManager issueReporter;

    private static final String TAG = "DisplayLinkManager-UIActivity";

    private AlertDialog createAboutDialog() {
        LogFacade.debug(TAG, "Creating the About dialog");

        // Get the package info (this has the version name)
        PackageInfo info;
        // Shown as the version if the package info lookup throws.
        String versionName = "?";
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            LogFacade.error(TAG, "Caught exception getting package info");
            e.printStackTrace();
        }

        // Title is the About label followed by the app name, separated by a space.
        String title = this.getString(R.string.menu_about) + " " + this.getString(R.string.app_name);
        String versionLabel = this.getString(R.string.version_label);
        String versionString = versionLabel + ": " + versionName;
        String builtLabel = this.getString(R.string.built_label);
        String builtString = builtLabel + ": " + this.getString(R.string.build_date);
        // &copy; is an HTML entity. The whole text is passed through Html.fromHtml() in
        // setupTextView(), which is also why lines are joined with <br>.
        String copyright = "Copyright &copy; " + this.getString(R.string.build_year) + " " + this.getString(R.string.company);
        versionString += "<br>" + builtString;
        versionString += "<br>" + this.getString(R.string.sla_text);
        versionString += "<br><br>" + copyright;
        // Appended with no separator, so any break before this text has to come from the string
        // resource itself.
        versionString += getString(R.string.libusb_copyright);

        TextView text = setupTextView(new TextView(this), versionString);
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(text)
                .setPositiveButton("OK", null)
                .create();
    }

    /**
     * A null textView is returned as is; a null html leaves the view's text unchanged and logs a
     * warning. The view is returned so it can be passed straight to setView.
     */
    private static TextView setupTextView(TextView textView, String html) {
        if (textView != null) {
            textView.setPadding(50, 50, 50, 50);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Makes links in the rendered HTML respond to taps, such as the shop link in the
            // bottom text.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            if (html != null) {
                textView.setText(Html.fromHtml(html));
            } else {
                LogFacade.warn(TAG, "Setting up text view with no text!");
            }
        }
        return textView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogFacade.info(TAG, "Handling onCreate()");
        super.onCreate(savedInstanceState);
        // The cast relies on the application being DlApplication, whose onCreate sets appLogic
        // before any activity is created.
        issueReporter = new DisplayLinkManager(((DlApplication)getApplication()).appLogic.resources, this);
        setContentView(R.layout.activity_ui);

        LogFacade.debug(TAG, "Creating the main view");

        String appName = this.getString(R.string.app_name);

        String upperText = String.format(this.getString(R.string.main_top_text), appName);
        setupTextView((TextView)findViewById(R.id.main_text_top), upperText);

        String centreText = this.getString(R.string.main_centre_text);
        setupTextView((TextView)findViewById(R.id.main_text_centre), centreText);

        String manufacturerName = Build.MANUFACTURER;
        String deviceName = Build.DEVICE;
        String modelName = Build.MODEL;
        Locale defaultLocale = Locale.getDefault();
        String userLanguage = defaultLocale.toString();

        // The arguments go in the order manufacturer, device, locale, model, so the placeholders
        // in shop_link must follow that order; the locale is Locale.toString(), for example
        // "en_GB".
        String shopLink = String.format(
                this.getString(R.string.shop_link),
                manufacturerName,
                deviceName,
                userLanguage,
                modelName
        );

        // The shop link is placed into the bottom text before HTML rendering, so any markup it
        // holds is rendered too.
        String bottomText = String.format(this.getString(R.string.main_bottom_text), shopLink);
        setupTextView((TextView)findViewById(R.id.main_text_bottom), bottomText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // Started with no action if the service is not running yet, which only starts it; if
            // it is running, the intent carries ACTION_DETECT_DEVICES.
            case R.id.menu_detect_devices: {
                LogFacade.info(TAG, "Action button or menu item selected: Detect Devices");
                Intent intent = new Intent(this, DisplayLinkService.class);
                if (DisplayLinkService.isRunning()) {
                    intent.setAction("com.valrara.ACTION_DETECT_DEVICES");
                }
                this.startService(intent);
            }
            break;

            case R.id.menu_report_issue: {
                LogFacade.info(TAG, "Menu item selected: Report Issue");
                // Built once on first selection; later selections show the cached dialog.
                if (null == reportIssueDialog) {
                    LogFacade.debug(TAG, "Creating the Report Issue dialog");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.report_issue_alertbox_title);
                    // The message resource takes the app name as its format argument.
                    String reportText = this.getString(R.string.report_issue_alertbox_message, this.getString(R.string.app_name));
                    TextView textView = setupTextView(new TextView(this), reportText);
                    builder.setView(textView);
                    builder.setCancelable(true);
                    // Both buttons get listeners holding this activity; the dialog can also be
                    // dismissed with back, since it is cancelable.
                    builder.setPositiveButton(android.R.string.yes, new IssueReportListener(this));
                    builder.setNegativeButton(android.R.string.no, new CancelDialogListener(this));
                    reportIssueDialog = builder.create();
                }

                LogFacade.debug(TAG, "Showing the Report Issue dialog");
                reportIssueDialog.show();
            }
            break;

            case R.id.menu_about:
                LogFacade.info(TAG, "Menu item selected: About dialog");
                // Created lazily through createAboutDialog, which reads the version name only at
                // that point.
                if (null == aboutDialog) {
                    aboutDialog = createAboutDialog();
                }

                LogFacade.debug(TAG, "Showing the About dialog");
                aboutDialog.show();
                break;

            // Unhandled items go to the superclass, whose answer is returned; handled cases return
            // true.
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
