/*
 * Dialog button handler that simply cancels the clicked dialog, holding the activity it was
 * created with.
 */
package com.valrara.manager;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
  final UIActivity activity;

  CancelDialogListener(UIActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
