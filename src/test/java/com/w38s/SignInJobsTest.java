/*
 * Tests for signing in: the start screen's branches, the login form with its OTP sheet,
 * registration with the terms sheet, and the forgotten-password form. Each test starts a screen,
 * types with ScreenActions, taps the button, and then waits for a dialog, a toast or the next
 * started intent. Results are checked against the server store and the session. ScreenActions, at
 * the end, holds the typing, toolbar-menu and navigation-tap helpers that this file and
 * SettingsJobsTest share.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;
import com.w38s.dialog.LoadingDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import in.arjsna.passcodeview.PassCodeView;

/** Sign-in jobs: start branches, login (with its OTP step), registration, forgotten password. */
public class SignInJobsTest extends AppTest {

    @Test
    public void loginFormChecksThenARefusedLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // A short username and a 4-character password both get their field errors at once, and no
        // dialog appears, so no request is sent for an invalid form.
        ScreenActions.type(login, R.id.username, "bu");
        ScreenActions.type(login, R.id.password, "1234");
        login.findViewById(R.id.button).performClick();
        assertEquals(login.getString(R.string.error_username_length), inputError(login, R.id.username));
        assertEquals(login.getString(R.string.password_length_helper), inputError(login, R.id.password));
        assertNull(ShadowDialog.getLatestDialog());

        ScreenActions.type(login, R.id.username, "budi");
        ScreenActions.type(login, R.id.password, "salah123");
        login.findViewById(R.id.button).performClick();
        // A refused login shows the server's message in a dialog and leaves the session token
        // empty.
        waitFor(() -> "Username atau password salah".equals(dialogMessage()));
        assertEquals("", session().getToken());
    }

    @Test
    public void aLoadingDialogShownAgainBeforeItsDismissStopsBothItsTimersAtTheDismiss() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        LoadingDialog loading = new LoadingDialog.Builder(login).setMessage(login.getString(R.string.processing)).build();
        // The test diffs the threads alive before and after two show() calls. The new threads
        // named "Timer-", which is the default name of java.util.Timer threads, are the dialog's
        // timers.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        loading.show();
        loading.show();
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // Any exception thrown on a timer thread is collected. After the dismiss, every timer must
        // stop and none may have failed.
        timers.forEach(thread -> thread.setUncaughtExceptionHandler((t, e) -> failures.add(e)));
        loading.dismiss();
        waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void otpLoginSendsTheCodeAsThePassword() {
        try (StandInLog log = StandInLog.capture()) {
            LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
            ScreenActions.type(login, R.id.username, "sari");
            ScreenActions.type(login, R.id.password, "rahasia2");
            login.findViewById(R.id.button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
            Dialog sheet = ShadowDialog.getLatestDialog();
            // The sheet's message shows only the masked phone number, in place of {SOURCE}.
            assertEquals(login.getString(R.string.otp_message_2).replace("{SOURCE}", "0857****5678"),
                    text(sheet, R.id.message));
            // The server logs the 5-digit code, and the captured log is the only place the test
            // can read it.
            String code = log.find("OTP login untuk sari .*: (\\d{5})");

            PassCodeView pin = sheet.findViewById(R.id.pass_code_view);
            // The wrong code is chosen so that it always differs from the real one: 11111 when the
            // real code is 00000, otherwise 00000.
            ScreenActions.type(pin, code.equals("00000") ? "11111" : "00000");
            waitFor(() -> login.getString(R.string.wrong_otp_code).equals(toast()));
            assertEquals("", pin.getPassCodeText());
            ScreenActions.type(pin, code);
            nextStarted(StartupActivity.class);
            assertTrue(login.isFinishing());
            assertFalse(sheet.isShowing());
            // After the right code the login screen and the sheet close. The stored token must
            // belong to the OTP account.
            assertEquals("sari", server.store().accountByToken("sari", session().getToken()).optString("username"));
        }
    }

    @Test
    public void registerWithTheTermsSheetThenLogInAtOnce() {
        RegisterActivity refuse = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // Refusing the terms leaves registration and opens login with the right-side animation.
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        assertEquals("right", nextStarted(LoginActivity.class).getStringExtra("animation"));
        assertTrue(refuse.isFinishing());

        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The terms sheet's page must contain the stored terms text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(server.store().object("tos").optString("content")));
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());

        // the form's checks, one field at a time in their order: a short value, then a good one
        int[][] checks = {{R.id.username, R.string.error_username_length}, {R.id.email, R.string.error_email},
                {R.id.phoneNumber, R.string.error_phone}, {R.id.password, R.string.password_length_helper}};
        String[][] values = {{"dew", "dewi_baru"}, {"dew", "dewi@contoh.id"}, {"081", "+62 813 1111 2222"},
                {"rahas", "rahasia9"}};
        // Each field first gets a short value and then a good one. The earlier fields already hold
        // good values, so each tap's error is read from the field just typed.
        for (int i = 0; i < checks.length; i++) {
            ScreenActions.type(register, checks[i][0], values[i][0]);
            register.findViewById(R.id.button).performClick();
            assertEquals(register.getString(checks[i][1]), inputError(register, checks[i][0]));
            ScreenActions.type(register, checks[i][0], values[i][1]);
        }
        register.findViewById(R.id.button).performClick();
        Intent next = nextStarted(LoginActivity.class);
        assertEquals(register.getString(R.string.registration_successfull), toast());
        // The phone is saved normalised: "+62 813 1111 2222" has its spaces removed and +62
        // replaced by 0, giving 081311112222.
        assertEquals("081311112222", server.store().account("dewi_baru").optString("phone"));

        // The login intent from registration signs the new account in at once, without any typing.
        start(LoginActivity.class, next);
        nextStarted(StartupActivity.class);
        assertEquals("dewi_baru", session().getUsername());
    }

    @Test
    public void termsWithAPercentSignAHashMarkAndAccentsAreShownAsWritten() throws Exception {
        String terms = "<p>Biaya admin 2,5% untuk transaksi #1, lihat menu Café.</p>";
        server.store().object("tos").put("content", terms);
        start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The test waits until the progress layout is gone, because the page is loaded only after
        // the terms arrive.
        waitFor(() -> sheet.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        WebView page = sheet.findViewById(R.id.webView);
        assertTrue(shownPage(page).contains(terms));
    }

    @Test
    public void forgotPasswordForAKnownAndAnUnknownUser() {
        PasswordActivity reset = start(PasswordActivity.class, new Intent(app, PasswordActivity.class));
        ScreenActions.type(reset, R.id.username, "bud");
        reset.findViewById(R.id.button).performClick();
        // Three characters fail the length check before any request is sent.
        assertEquals(reset.getString(R.string.error_usermail_length), inputError(reset, R.id.username));

        ScreenActions.type(reset, R.id.username, "tidakada");
        reset.findViewById(R.id.button).performClick();
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("tidak ditemukan"));

        ScreenActions.type(reset, R.id.username, "budi@contoh.id");
        reset.findViewById(R.id.button).performClick();
        // A lookup by email works too: login opens, the toast names the email, and the stored
        // password changes.
        nextStarted(LoginActivity.class);
        assertTrue(toast().contains("budi@contoh.id"));
        assertNotEquals("rahasia1", server.store().account("budi").optString("password"));
        assertTrue(reset.isFinishing());
    }

    @Test
    public void aRefusedLocationQuestionIsNotAskedAgainAndStartFailuresShowTheErrorDialog() throws Exception {
        // the location question is refused once (then to login, as StartupJobsTest checks) ...
        StartupActivity asking = start(StartupActivity.class, new Intent(app, StartupActivity.class));
        waitFor(() -> shadowOf(asking).getLastRequestedPermission() != null);
        asking.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // Clearing the started activities makes the later checks see only intents from this point
        // on.
        shadowOf(app).clearNextStartedActivities();

        // ... and not asked again: a session the server no longer knows gets the error dialog, whose relogin goes to login
        session().setUsername("budi");
        session().setToken("kedaluwarsa");
        StartupActivity start = start(StartupActivity.class, new Intent(app, StartupActivity.class));
        waitFor(() -> dialogMessage() != null);
        // No permission request is made, because the earlier refusal is remembered.
        assertNull(shadowOf(start).getLastRequestedPermission());
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        nextStarted(LoginActivity.class);

        // an account whose required phone verification is not done goes to the verification hub
        signIn("budi");
        server.store().account("budi").put("phone_verified", false);
        start = start(StartupActivity.class, new Intent(app, StartupActivity.class));
        nextStarted(VerificationsActivity.class);
        // The verification hub is started while the start screen stays open.
        assertFalse(start.isFinishing());
    }

    @Test
    public void aTransportFailureAtStartOffersToKeepTheCachedData() {
        signIn("budi");
        start(StartupActivity.class, new Intent(app, StartupActivity.class));
        nextStarted(HomeActivity.class);
        // The first, successful start leaves cached region data in the session, which the later
        // steps can keep.
        assertTrue(session().getRegions().size() > 0);

        // the server can no longer be reached: the dialog's exit button closes the app ...
        server.stop();
        start(StartupActivity.class, new Intent(app, StartupActivity.class));
        waitFor(() -> app.getString(R.string.error_connecting).equals(dialogMessage()));
        View exit = ShadowDialog.getLatestDialog().findViewById(R.id.close);
        assertEquals(app.getString(R.string.exit), text(exit));
        exit.performClick();
        // With the server stopped, the error dialog's close button is labelled exit and starts the
        // exit screen.
        nextStarted(ExitActivity.class);

        // ... and its other button keeps the cached data
        StartupActivity start = start(StartupActivity.class, new Intent(app, StartupActivity.class));
        waitFor(() -> app.getString(R.string.error_connecting).equals(dialogMessage()));
        View keep = ShadowDialog.getLatestDialog().findViewById(R.id.button);
        assertEquals(app.getString(R.string.keep_logged_in), text(keep));
        keep.performClick();
        // The dialog's other button keeps the cached data, opens home and finishes the start
        // screen.
        nextStarted(HomeActivity.class);
        assertTrue(start.isFinishing());
    }
}

/** Small helpers that type into a screen, pick its menu items and tap its navigation items. */
final class ScreenActions {
    private ScreenActions() {
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Selects the first item of the screen's toolbar menu (its options menu). */
    static void option(Activity a) {
        // Pending main-looper work runs first, so the toolbar menu is in place before its first
        // item is performed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
    }

    /** The item of the NavigationView with that title, or null. */
    static android.view.MenuItem navItem(View navigationView, String title) {
        // This returns null when no item has that title, which callers use to wait for a menu to
        // fill.
        return AppTest.menuItem(((com.google.android.material.navigation.NavigationView) navigationView).getMenu(), title);
    }

    /** A tap on a NavigationView item (its listener or its android:onClick handler). */
    static void navClick(android.view.MenuItem item) {
        ((androidx.appcompat.view.menu.MenuItemImpl) item).invoke();
    }

    /** Digits typed on the PIN view's keypad (as key presses). */
    static void type(PassCodeView v, String digits) {
        for (char c : digits.toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so digit '7' maps to KEYCODE_0 + 7 =
            // KEYCODE_7. Characters other than digits are not checked.
            int key = KeyEvent.KEYCODE_0 + c - '0';
            v.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }
}
