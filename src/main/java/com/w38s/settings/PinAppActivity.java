/*
 * Implements a screen that sets a local app PIN. It takes the code from a PassCodeView and saves
 * it through AppPreferences, with no network request. The Save item stays hidden until at least 4
 * characters are entered. savePin accepts only 4 to 6 characters.
 */
package com.w38s.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.utils.StyledToast;

import in.arjsna.passcodeview.PassCodeView;

public class PinAppActivity extends AppCompatActivity {

    Context context;
    PassCodeView passCodeView;
    MenuItem saveMenuItem;

    private void savePin() {
        String pin = passCodeView.getPassCodeText();
        // The length is checked inclusively. For example, "1234" and "123456" are saved, while
        // "123" or a 7-character entry shows the error and marks the view.
        if (pin != null && pin.length() >= 4 && pin.length() <= 6) {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            // The PIN is stored only on the device; no server is contacted.
            appPreferences.setPinApp(pin);
            StyledToast.makeToast(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
            onBackPressed();
        } else {
            StyledToast.makeToast(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            passCodeView.setError(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_app_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out );

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Init
        context = this;

        // Initialize Pass Code View
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // saveMenuItem is assigned in onCreateOptionsMenu, so this listener relies on the
                // menu being created before the first text change. An entry longer than 6
                // characters still shows the item, and savePin rejects it.
                saveMenuItem.setVisible(text.length() >= 4);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveMenuItem = menu.add(getString(R.string.save));
        saveMenuItem.setIcon(R.drawable.ic_check_white_24dp);
        // Hidden at first, so a save cannot start before any code is typed.
        saveMenuItem.setVisible(false);
        saveMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection routed here saves, without checking which item was chosen.
        savePin();
        return true;
    }
}
