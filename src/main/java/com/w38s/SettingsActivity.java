/*
 * Runs the settings screen. Menu items open the password, PIN and security screens, and a location
 * item turns location sharing on or off. Sharing is stored as the inverted
 * "share_location_rejected" preference. Turning it on first asks for fine-location permission.
 * Once that is granted, applyLocationSetting checks GPS and, if it is off, sends the user to the
 * system location settings. On return, onActivityResult checks again without prompting, so the
 * stored flag reflects whether GPS ended up on. The screen needs an "account" extra and closes
 * immediately without one.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.paketkuotadata.apk.R;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.SecurityActivity;
import com.w38s.utils.StyledToast;

public class SettingsActivity extends AppCompatActivity {

    AppPreferences session;
    Account account;
    /**
     * Used both for the permission request and for the location-settings activity, so each
     * callback can recognise its own answer.
     */
    protected int locationRequestCode = 1;

    /**
     * When GPS is on, sharing is marked enabled. When GPS is off, prompt=true asks the user to
     * turn it on, and prompt=false stores the refusal.
     */
    @SuppressLint("MissingPermission")
    private void applyLocationSetting(boolean prompt) {
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider decides whether sharing counts as enabled.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            if (prompt) {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
                dialogBuilder.setIcon(R.drawable.ic_location_on_black_24dp);
                dialogBuilder.setTitle("Layanan Lokasi");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage("Untuk melanjutkan silakan aktifkan layanan lokasi.");
                dialogBuilder.setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the user returns from system settings, onActivityResult calls this
                        // again with prompt=false, so declining there records the refusal instead
                        // of asking again.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationRequestCode);
                    }
                });
                dialogBuilder.setCancelable(false);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            } else {
                // Written with apply, so the preference is saved asynchronously while the toast
                // shows straight away.
                session.getPreferences().edit().putBoolean("share_location_rejected", true).apply();
                StyledToast.makeToast(getApplicationContext(), getString(R.string.share_location_deactivated), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
            }
        } else {
            session.getPreferences().edit().putBoolean("share_location_rejected", false).apply();
            StyledToast.makeToast(getApplicationContext(), getString(R.string.share_location_activated), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
        }
    }

    /**
     * The dialog offers the opposite of the current fine-location permission state: activate when
     * it is missing, deactivate when it is held. The stored preference is not consulted here.
     */
    public void actionLocation(MenuItem item) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setIcon(R.drawable.ic_location_on_black_24dp);
        dialogBuilder.setTitle(getString(R.string.share_location));
        // The permission is only checked on API 23 or later; below 23 it is granted at install.
        boolean permissionMissing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionMissing = true;
            }
        }
        if (permissionMissing) {
            dialogBuilder.setMessage(getString(R.string.share_location_off));
            dialogBuilder.setPositiveButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissionList = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        };
                        // The answer arrives in onRequestPermissionsResult, which goes on to
                        // applyLocationSetting only when the permission is granted.
                        requestPermissions(permissionList, locationRequestCode);
                    } else {
                        session.getPreferences().edit().putBoolean("share_location_rejected", false).apply();
                        StyledToast.makeToast(getApplicationContext(), getString(R.string.share_location_activated), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                    }
                }
            });
        } else {
            dialogBuilder.setMessage(getString(R.string.share_location_on));
            dialogBuilder.setPositiveButton(getString(R.string.deactivate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On API 23 and later the user is sent to this app's system details page to
                    // withdraw the permission. The preference is not changed on this path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        session.getPreferences().edit().putBoolean("share_location_rejected", true).apply();
                        StyledToast.makeToast(getApplicationContext(), getString(R.string.share_location_deactivated), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                    }
                }
            });
        }
        dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Picks the target by comparing the menu item's title with localized strings, so a title
     * matching none of the four does nothing. Only the security screen is given the account.
     */
    public void actionSetting(MenuItem item) {
        Intent i = null;
        String title = item.getTitle().toString();
        if (title.equals(getResources().getString(R.string.password))) {
            i = new Intent(getApplicationContext(), PasswordActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_trx))) {
            i = new Intent(getApplicationContext(), PinTrxActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_app))) {
            i = new Intent(getApplicationContext(), PinAppActivity.class);
        } else if (title.equals(getResources().getString(R.string.security))) {
            i = new Intent(getApplicationContext(), SecurityActivity.class).putExtra("account", account);
        }
        if (i != null) {
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whenever the user comes back from the location settings screen, whatever the result
        // code.
        if (requestCode == locationRequestCode) {
            applyLocationSetting(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the activity finishes, so the screen slides out to the right, the reverse
        // of the left-in transition set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account extra the screen closes at once. The return stops setup, so no layout
        // or toolbar is created.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }
        session = AppPreferences.getInstance(this);
        account = (Account) getIntent().getSerializableExtra("account");
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request, including an empty grantResults array, does nothing and
        // leaves the preference as it was.
        if (requestCode == locationRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // prompt=true here, so if GPS is off the user is asked to turn it on instead of having
            // a refusal recorded.
            applyLocationSetting(true);
        }
    }
}
