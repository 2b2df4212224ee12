/*
 * Base activity that keeps at most one progress dialog, reused across showSpinner calls, and shows
 * modal alert messages; showMessage dismisses a visible spinner first so the alert is not left
 * behind it.
 */
package com.dorrebex.hawthorncallit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

public class BaseActivity extends Activity {

    /**
     * Created by the first showSpinner and kept for reuse; it stays null until then, which
     * hideSpinner and showMessage both check for.
     */
    private ProgressDialog progressDialog;

    public void showMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Show the alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    public void showSpinner() {
        showSpinner(null);
    }

    /**
     * A null message leaves the reused dialog's earlier title in place, so showSpinner() after
     * showSpinner("Loading") still shows "Loading".
     */
    public void showSpinner(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (message != null) {
            progressDialog.setTitle(message);
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideSpinner() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
