/*
 * A modal dialog holding only a spinning ProgressBar, created and shown in one call by show.
 */
package com.ralvolio.ralvolio_rental;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    // a modal spinner: the title and message that callers pass are not shown
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // Back cannot close it, so whoever calls show must dismiss the returned dialog on every
        // outcome.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
