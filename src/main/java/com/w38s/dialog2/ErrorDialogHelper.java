/*
 * Builds and shows a single Material alert from the error_dialog layout. The message is set and
 * the layout's action button is hidden, leaving close as the only button, which dismisses the
 * dialog.
 */
package com.w38s.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.paketkuotadata.apk.R;

/**
 * Shows a message in the app's error dialog (layout error_dialog) with one close button.
 */
public class ErrorDialogHelper {

    /**
     * With finishOnDismiss the calling Activity finishes once the dialog is gone.
     */
    public static void showErrorDialog(final Context context, String message, boolean finishOnDismiss) {
        View view = View.inflate(context, R.layout.error_dialog, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // With the action button gone, the dialog can only be left by close, or by back or an
        // outside tap.
        view.findViewById(R.id.button).setVisibility(View.GONE);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);

        // The dialog is created before it is shown, so the close handler can capture it.
        final Dialog dialog = builder.create();
        MaterialButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The finish hook runs on any dismissal, back press included. With a non-Activity context
        // the flag has no effect.
        if (finishOnDismiss && context instanceof Activity) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((Activity) context).finish();
                }
            });
        }

        dialog.show();
    }
}
