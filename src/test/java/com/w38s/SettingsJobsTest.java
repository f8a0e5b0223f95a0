/*
 * Tests for the settings screen, reached as the user reaches it: openSettings signs in, opens the
 * account screen, waits for its Settings item and taps it. tap then picks an entry by its title.
 * Each test starts the activity named by the next started intent and fills its fields with
 * ScreenActions. It then checks the saved result in the server store or in the session. The
 * location test acts out the permission dialog round trip and the settings intent that follows it.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.paketkuotadata.apk.R;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.SecurityActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import in.arjsna.passcodeview.PassCodeView;

/** Settings jobs: settings and its four screens, the location setting. */
public class SettingsJobsTest extends AppTest {

    /** Settings as the account screen opens it (with the loaded account). */
    private SettingsActivity openSettings(String username) {
        signIn(username);
        // The account screen is started with startHeld, and its navigation items appear only once
        // the account has loaded, so the test waits for the Settings item before tapping it.
        AccountActivity account = startHeld(AccountActivity.class, new Intent(app, AccountActivity.class));
        String title = app.getString(R.string.settings);
        waitFor(() -> ScreenActions.navItem(account.findViewById(R.id.menu), title) != null);
        ScreenActions.navClick(ScreenActions.navItem(account.findViewById(R.id.menu), title));
        return start(SettingsActivity.class, nextStarted(SettingsActivity.class));
    }

    /** Taps a settings entry by its title. */
    private static void tap(SettingsActivity settings, int title) {
        // The settings list is taken as the second child of the toolbar's parent, so this helper
        // depends on that layout order.
        View menu = ((ViewGroup) settings.findViewById(R.id.toolbar).getParent()).getChildAt(1);
        ScreenActions.navClick(ScreenActions.navItem(menu, settings.getString(title)));
    }

    @Test
    public void changePasswordAfterAResetThenLogInWithTheNewOne() {
        SettingsActivity settings = openSettings("budi");
        tap(settings, R.string.password);
        com.w38s.settings.PasswordActivity change =
                start(com.w38s.settings.PasswordActivity.class, nextStarted(com.w38s.settings.PasswordActivity.class));

        // forgotten: the reset screen opened from here returns here after success
        change.findViewById(R.id.forgotPassword).performClick();
        // The reset screen opened from the change screen hides its footer. After success it only
        // finishes and starts nothing, which sends the user back to the change screen.
        PasswordActivity reset = start(PasswordActivity.class, nextStarted(PasswordActivity.class));
        assertEquals(View.GONE, reset.findViewById(R.id.footer).getVisibility());
        ScreenActions.type(reset, R.id.username, "budi");
        reset.findViewById(R.id.button).performClick();
        waitFor(reset::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The reset stores a new password on the server. The test reads it from the store as the
        // password that would have been mailed, and uses it as the current password.
        String mailed = server.store().account("budi").optString("password");

        // Field 3 holds the current password and fields 1 and 2 hold the new one. The next three
        // rounds each fail one check in turn: too short, a confirmation that does not match, and a
        // new password equal to the current one.
        ScreenActions.type(change, R.id.password1, "abc");
        ScreenActions.type(change, R.id.password3, mailed);
        ScreenActions.option(change);
        assertEquals(change.getString(R.string.password_length_helper), inputError(change, R.id.password1));
        ScreenActions.type(change, R.id.password1, "baru1234");
        ScreenActions.type(change, R.id.password2, "baru9999");
        ScreenActions.option(change);
        assertEquals(change.getString(R.string.error_confirm_password), inputError(change, R.id.password2));
        ScreenActions.type(change, R.id.password1, mailed);
        ScreenActions.type(change, R.id.password2, mailed);
        ScreenActions.option(change);
        assertEquals(change.getString(R.string.error_password_same), inputError(change, R.id.password1));

        // Only a valid, confirmed and different password finishes the screen with the success
        // toast.
        ScreenActions.type(change, R.id.password1, "baru1234");
        ScreenActions.type(change, R.id.password2, "baru1234");
        ScreenActions.option(change);
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.password_change_ok), toast());

        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Only the password is typed here, so the login relies on the username the screen already
        // holds.
        ScreenActions.type(login, R.id.password, "baru1234");
        login.findViewById(R.id.button).performClick();
        nextStarted(StartupActivity.class);
    }

    @Test
    public void appPinIsThenAskedForAtStart() {
        SettingsActivity settings = openSettings("budi");
        tap(settings, R.string.pin_app);
        PinAppActivity pinApp = start(PinAppActivity.class, nextStarted(PinAppActivity.class));
        // The four PIN digits are typed as key presses, and the toolbar action saves them to the
        // session.
        ScreenActions.type((PassCodeView) pinApp.findViewById(R.id.pass_code_view), "2468");
        ScreenActions.option(pinApp);
        assertTrue(pinApp.isFinishing());
        assertEquals("2468", session().getPinApp());

        StartupActivity start = start(StartupActivity.class, new Intent(app, StartupActivity.class));
        waitFor(() -> start.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        PassCodeView pin = start.findViewById(R.id.pass_code_view);
        ScreenActions.type(pin, "246");
        // The one-element array lets the animation listener write the largest sideways offset it
        // has seen.
        float[] shake = {0};
        // The listener is installed before the wrong entry, so it records the shake that follows
        // the error.
        pin.animate().setUpdateListener(a -> shake[0] = Math.max(shake[0], pin.getTranslationX()));
        ScreenActions.type(pin, "999");
        // After a wrong entry the PIN field is cleared, and the PIN layout stays on screen.
        assertEquals("", pin.getPassCodeText());
        waitFor(() -> shake[0] > 0); // the PIN view's error: it shakes
        assertEquals(View.VISIBLE, start.findViewById(R.id.pinLayout).getVisibility());
        ScreenActions.type(pin, "2468");
        nextStarted(HomeActivity.class);
    }

    @Test
    public void transactionPinIsCheckedThenSaved() throws Exception {
        SettingsActivity settings = openSettings("budi");
        tap(settings, R.string.pin_trx);
        PinTrxActivity pinTrx = start(PinTrxActivity.class, nextStarted(PinTrxActivity.class));
        PassCodeView pin = pinTrx.findViewById(R.id.pass_code_view);
        ScreenActions.type(pin, "56");
        // Two digits are refused with the PIN error toast. Four digits finish the screen and are
        // stored on the server account.
        ScreenActions.option(pinTrx);
        assertEquals(pinTrx.getString(R.string.err_pin), toast());
        ScreenActions.type(pin, "5678");
        ScreenActions.option(pinTrx);
        waitFor(pinTrx::isFinishing);
        assertEquals("5678", server.store().account("budi").getString("pin"));
    }

    @Test
    public void securityPrefillAndASaveTheNextPrefillShows() throws Exception {
        SettingsActivity settings = openSettings("sari");
        tap(settings, R.string.security);
        SecurityActivity security = start(SecurityActivity.class, nextStarted(SecurityActivity.class));
        RadioGroup otp = security.findViewById(R.id.otpGroup);
        RadioGroup notify = security.findViewById(R.id.loginNotifyGroup);
        RadioGroup verify = security.findViewById(R.id.orderVerifyGroup);
        // This account starts with SMS OTP, login notice on and order verification on, and the
        // form is prefilled with those three values.
        assertEquals(R.id.otpSms, otp.getCheckedRadioButtonId());
        assertEquals(R.id.loginNotifyYes, notify.getCheckedRadioButtonId());
        assertEquals(R.id.orderVerifyYes, verify.getCheckedRadioButtonId());

        otp.check(R.id.otpEmail);
        notify.check(R.id.loginNotifyNo);
        verify.check(R.id.orderVerifyNo);
        // Saving returns to the account screen and writes the OTP choice and the login notice to
        // the server account.
        ScreenActions.option(security);
        nextStarted(AccountActivity.class);
        JSONObject sari = server.store().account("sari");
        assertEquals("email", sari.getString("otp"));
        assertEquals(false, sari.getBoolean("login_notify"));

        // Reopening the form through the full path shows all three changed choices.
        SecurityActivity again = start(SecurityActivity.class, nextStartedSecurity(openSettings("sari")));
        assertEquals(R.id.otpEmail, ((RadioGroup) again.findViewById(R.id.otpGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.loginNotifyNo, ((RadioGroup) again.findViewById(R.id.loginNotifyGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.orderVerifyNo, ((RadioGroup) again.findViewById(R.id.orderVerifyGroup)).getCheckedRadioButtonId());
    }

    private Intent nextStartedSecurity(SettingsActivity settings) {
        tap(settings, R.string.security);
        return nextStarted(SecurityActivity.class);
    }

    @Test
    public void securityPrefillTakesNoneAndNoAsOff() throws Exception {
        // The string values "none" and "no" must select the off options, not fall back to the
        // defaults.
        server.store().account("budi").put("otp", "none").put("order_verify_password", "no");
        SecurityActivity security = start(SecurityActivity.class, nextStartedSecurity(openSettings("budi")));
        assertEquals(R.id.otpNone, ((RadioGroup) security.findViewById(R.id.otpGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.orderVerifyNo, ((RadioGroup) security.findViewById(R.id.orderVerifyGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void locationSettingDialog() {
        SettingsActivity settings = openSettings("budi");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled, so the dialog's text depends only on the location
        // permission.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        tap(settings, R.string.share_location);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.share_location_off),
                text(dialog, android.R.id.message));
        // With no permission yet, the positive button requests fine location. The grant is then
        // delivered by hand with request code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(settings.getString(R.string.share_location_activated), toast());
        // The default of true means this passes only if the flag was actually written as false.
        assertEquals(false, session().getPreferences().getBoolean("share_location_rejected", true));

        tap(settings, R.string.share_location);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.share_location_on),
                text(dialog, android.R.id.message));
        // Once the permission is held, the dialog shows the on text, and its positive button opens
        // the app's system details page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
