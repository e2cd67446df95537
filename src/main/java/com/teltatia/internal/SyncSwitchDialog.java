/*
 * Shows a modal OK/Cancel question before sync changes cloud service, and hands each answer to a
 * caller's listener. show() displays the dialog first and only then attaches the handlers through
 * listen.
 */
package com.teltatia.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Asks before sync moves from one cloud service to the other.
 */
public class SyncSwitchDialog {

    private final Activity activity;
    private final View.OnClickListener confirm;
    private final View.OnClickListener cancel;

    public SyncSwitchDialog(Activity activity, View.OnClickListener confirm, View.OnClickListener cancel) {
        this.activity = activity;
        this.confirm = confirm;
        this.cancel = cancel;
    }

    /**
     * Each button calls its listener with the button, then closes the dialog.
     */
    public void show() {
        // The dialog is not cancelable, so back presses and outside taps do nothing and only the
        // two buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Entries sync with one service at a time. Switch to the other one?") //$NON-NLS-1$
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();
        // getButton returns a button only after the dialog is shown, so these calls must follow
        // show().
        listen(dialog, DialogInterface.BUTTON_POSITIVE, confirm);
        listen(dialog, DialogInterface.BUTTON_NEGATIVE, cancel);
    }

    private static void listen(AlertDialog dialog, int button, View.OnClickListener listener) {
        // Replacing the button's own handler drops AlertDialog's automatic dismiss, which is why
        // dismiss() is called here explicitly.
        dialog.getButton(button).setOnClickListener(view -> {
            listener.onClick(view);
            dialog.dismiss();
        });
    }
}
