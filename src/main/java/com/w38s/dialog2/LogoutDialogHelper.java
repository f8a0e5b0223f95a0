/*
 * Shows a confirmation alert before signing out. The positive button blanks the token, username
 * and app PIN in AppPreferences. It then starts LoginActivity with NEW_TASK and CLEAR_TASK, which
 * drops the existing back stack. Cancel only closes the dialog.
 */
package com.w38s.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.model.AppPreferences;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.paketkuotadata.apk.R;
import com.w38s.LoginActivity;

/**
 * Asks before signing out; a yes clears the stored session and opens the login screen in a fresh
 * task.
 */
public class LogoutDialogHelper {

    public static void showLogoutConfirm(final Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.exit);
        builder.setMessage(R.string.logout_confirm);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences session = AppPreferences.getInstance(context);
                // The session is cleared before navigating, so it is already empty when
                // LoginActivity starts.
                session.setToken("");
                session.setUsername("");
                session.setPinApp("");

                Intent intent = new Intent(context, LoginActivity.class);
                // CLEAR_TASK takes effect only together with NEW_TASK, which also lets a
                // non-Activity context start the screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
