/*
 * Builds and sends an issue report when a dialog button is clicked. onClick dumps the system log
 * to a file in the app files directory and deletes all zip archives there. It then zips the log,
 * device-info and edid files into a new archive named from the app name, version, device serial
 * and time. Finally it opens a send chooser for an HTML mail with that archive attached. Each step
 * logs or toasts its own failure and carries on, so a mail is still offered when logcat or
 * attaching fails.
 */
package com.valrara.manager;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.valrara.desktop.demo.R;
import com.valrara.manager.logging.LogFacade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class IssueReportListener implements DialogInterface.OnClickListener {
  private static final String ISSUE_REPORTER_LOG_TAG = "DisplayLinkManager-IssueReporter";
  /**
   * The leading slash lets the name be appended straight to the files-directory path.
   */
  private static final String LOGCAT_LOG_FILE_NAME = "/logcat.log";
  private static final String HTML_MIME_TYPE = "text/html";
  /**
   * Appended to the package name to form the FileProvider authority, which must match a provider
   * declared for the app or getUriForFile throws.
   */
  private static final String DL_FILE_PROVIDER_EXTENSION = ".utilities.fileprovider";

  final UIActivity activity;

  IssueReportListener(UIActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DisplayLinkManager manager = activity.issueReporter;

    // Delete the logcat log file if it already exists
    // and then save logcat to the log file.
    String logcatLogPath = manager.resources.filesDir.getPath() + LOGCAT_LOG_FILE_NAME;

    LogFacade.debug(ISSUE_REPORTER_LOG_TAG, "Deleting logcat log file");

    //noinspection ResultOfMethodCallIgnored
    new File(logcatLogPath).delete();

    LogFacade.debug(ISSUE_REPORTER_LOG_TAG, "Running logcat");
    try {
      // -d dumps the current buffer and exits instead of streaming, so waitFor returns; -f writes
      // to the file, and threadtime adds time, pid and tid to each line.
      String logcatArgs[] = {"logcat", "-d", "-v", "threadtime", "-f", logcatLogPath};
      Process logcatProcess = Runtime.getRuntime().exec(logcatArgs);
      // Waits for logcat to exit so the file is complete before it is zipped below; a non-zero
      // status is only logged.
      int status = logcatProcess.waitFor();
      if (status == 0) {
        LogFacade.debug(ISSUE_REPORTER_LOG_TAG, "logcat successfully saved");
      } else {
        LogFacade.error(ISSUE_REPORTER_LOG_TAG, "logcat failed: status = " + status);
      }
    } catch (Exception e) {
      LogFacade.error(ISSUE_REPORTER_LOG_TAG, "Caught exception while running logcat: " + e);
    }

    // Archives from earlier reports are removed first, so only the new zip remains in the files
    // directory.
    DisplayLinkManager.deleteFiles(manager.resources.filesDir.listFiles(new ZipFileFilter(manager)));

    File logFiles[] = manager.resources.filesDir.listFiles(new LogFileFilter(manager));

    SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyyyy_hhmmss");
    // The timestamp keeps archive names distinct from one second to the next; the pattern puts
    // day, month and year before the time.
    String now = sdfDate.format(new Date());

    // The name is the app name, version, Build.SERIAL and timestamp joined by underscores, with a
    // .zip suffix.
    File zipFile = new File(manager.resources.filesDir.getPath() + File.separator +
        manager.context.getResources().getString(R.string.app_name) + "_" +
        manager.getVersionName() + "_" + Build.SERIAL + "_" + now + ".zip");
    DisplayLinkManager.zipFiles(logFiles, zipFile);

    String emailAddress = manager.context.getString(R.string.report_issue_email_address);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(HTML_MIME_TYPE);

    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    intent.putExtra(Intent.EXTRA_SUBJECT, manager.context.getString(R.string.report_issue_email_subject,
        manager.context.getString(R.string.app_name), manager.getVersionName()));
    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(manager.context.getString(R.string.report_issue_email_text)));

    // The archive is attached only when zipping produced a readable file; otherwise the mail is
    // still offered, after a toast saying the attachment failed.
    if (zipFile.exists() && zipFile.canRead()) {
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri = FileProvider.getUriForFile(manager.context,
            manager.context.getPackageName() + DL_FILE_PROVIDER_EXTENSION, zipFile);
      } else {
        uri = Uri.parse("file://" + zipFile);
      }
      intent.putExtra(Intent.EXTRA_STREAM, uri);
    } else {
      DlApplication.showToast(manager.context, manager.context.getString(R.string.report_issue_toast_attach_error));
    }

    try {
      // If no activity can be started for the chooser, the catch shows an error toast instead of
      // letting the exception escape.
      manager.context.startActivity(Intent.createChooser(intent, "Send mail..."));
    } catch (ActivityNotFoundException e) {
      DlApplication.showToast(manager.context, manager.context.getString(R.string.report_issue_toast_email_error));
    }
  }
}
