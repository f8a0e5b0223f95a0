/*
 * Robolectric tests that drive the account screens against the base class's server and its store.
 * They cover the phone, email and KTP verification screens reached from VerificationsActivity; the
 * account menu with its counters, links, settings and exit; profile editing; the terms page; and
 * push messages from W38sMessagingService. Each test signs a user in, seeds store data or database
 * rows, and starts or builds the activity. It then waits for the answers and checks the views, the
 * next started intent and what the store recorded. Helpers take a photo through a registered
 * camera app, post push messages and read menu counters and icons.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;


import com.app.model.Account;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.paketkuotadata.apk.R;
import com.w38s.services.W38sMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import in.arjsna.passcodeview.PassCodeView;

/** Account jobs: verification, account screen, edit profile, terms page, push messages (the token message: OrderJobsTest). */
public class AccountJobsTest extends AppTest {

    /**
     * optString gives an empty string until the server has stored a code under a key such as
     * budi/phone, and the waits below rely on that.
     */
    private String code(String key) {
        return server.store().object("verification_codes").optString(key);
    }

    @Test
    public void phoneAndEmailAreVerifiedFromTheHub() throws Exception {
        signIn("budi");
        JSONObject budi = server.store().account("budi");
        // Both flags are cleared on the stored account, so the hub offers both cards for
        // verification.
        budi.put("phone_verified", false);
        budi.put("email_verified", false);
        VerificationsActivity hub = start(VerificationsActivity.class, new Intent(app, VerificationsActivity.class));
        // The layout becomes visible once the hub has its account data, so the texts below can be
        // read.
        waitFor(() -> hub.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        assertEquals("081234567890", text(hub, R.id.phoneNumber));
        // The three info texts show phone as required, email as optional and KTP as not required;
        // with KTP not required, its chevron is hidden.
        assertEquals(hub.getString(R.string.required), text(hub, R.id.phoneNumberInfo));
        assertEquals(hub.getString(R.string.option), text(hub, R.id.emailInfo));
        assertEquals(hub.getString(R.string.not_required), text(hub, R.id.ktpInfo));
        assertEquals(View.GONE, hub.findViewById(R.id.chevron3).getVisibility());

        hub.findViewById(R.id.phoneNumberCard).performClick();
        PhoneVerificationActivity phone = start(PhoneVerificationActivity.class, nextStarted(PhoneVerificationActivity.class));
        // Waits until the server holds a phone code and the screen has shown a toast, meaning the
        // send request has completed.
        waitFor(() -> !code("budi/phone").isEmpty() && toast() != null);
        assertTrue(text(phone, R.id.message).contains("081234567890"));
        View resend = phone.findViewById(R.id.resend);
        // Right after a code is sent, the resend button stays disabled.
        assertFalse(resend.isEnabled());
        PassCodeView pin = phone.findViewById(R.id.pass_code_view);
        // This always types a code that differs from the stored one: "11111" if the code is
        // "00000", otherwise "00000".
        ScreenActions.type(pin, code("budi/phone").equals("00000") ? "11111" : "00000");
        waitFor(() -> "Kode verifikasi salah".equals(toast()));
        // The right code closes the screen, and the stored account must then read as
        // phone-verified.
        ScreenActions.type(pin, code("budi/phone"));
        waitFor(phone::isFinishing);
        assertTrue(budi.getBoolean("phone_verified"));

        hub.findViewById(R.id.emailCard).performClick();
        EmailVerificationActivity email = start(EmailVerificationActivity.class, nextStarted(EmailVerificationActivity.class));
        waitFor(() -> !code("budi/email").isEmpty());
        // The first email code is kept so that it can be compared with the code issued by resend.
        String first = code("budi/email");
        View again = email.findViewById(R.id.resend);
        waitFor(() -> !again.isEnabled());
        // Advances the main looper by 121 seconds, after which the resend button is enabled again
        // and carries the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(again.isEnabled());
        assertEquals(email.getString(R.string.resend), text(again));
        again.performClick();
        waitFor(() -> !again.isEnabled());
        // A resend must issue a new code, not the same one again.
        assertNotEquals(first, code("budi/email"));
        ScreenActions.type((PassCodeView) email.findViewById(R.id.pass_code_view), code("budi/email"));
        waitFor(email::isFinishing);
        assertTrue(budi.getBoolean("email_verified"));
    }

    @Test
    public void ktpPhotoFromTheCameraIsUploaded() throws Exception {
        signIn("budi");
        // Marking KTP as required on the account makes the hub offer the KTP card.
        server.store().account("budi").getJSONObject("required").put("ktp", true);
        VerificationsActivity hub = start(VerificationsActivity.class, new Intent(app, VerificationsActivity.class));
        waitFor(() -> hub.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.ktpCard).performClick();
        KtpVerificationActivity ktp = start(KtpVerificationActivity.class, nextStarted(KtpVerificationActivity.class));

        // Sending before any photo is taken only shows a toast and leaves the screen open.
        ktp.findViewById(R.id.send).performClick();
        assertEquals("Silakan ambil foto terlebih dahulu", toast());

        Intent capture = takePhoto(ktp);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Delivering an OK result for the capture enables the send button.
        shadowOf(ktp).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(ktp.findViewById(R.id.send).isEnabled());

        ktp.findViewById(R.id.send).performClick();
        waitFor(ktp::isFinishing);
        assertTrue(server.store().account("budi").getBoolean("ktp_verified"));
        // The photo written at the output Uri is a PNG, yet the server records image/jpeg, so the
        // upload from the screen is JPEG.
        assertEquals("image/jpeg", server.store().list("ktp_uploads").getJSONObject(0).getString("content_type"));
    }

    /** Taps the screen's take button with the phone's camera app (grants, a handler, the photo it writes); its Intent. */
    private Intent takePhoto(KtpVerificationActivity ktp) {
        // The take button needs both permissions granted before it starts the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera app, so the capture intent has an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ktp.findViewById(R.id.take).performClick();
        Intent capture = shadowOf(ktp).getNextStartedActivityForResult().intent;
        // The screen names the file it wants in EXTRA_OUTPUT. A 64x40 PNG is registered as that
        // Uri's content, so the screen can read a photo from it.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        return capture;
    }

    @Test
    public void aKtpPhotoIsLoadedWhenTheScreenWasRecreatedMeanwhile() {
        signIn("budi");
        // Built through a controller so the same screen can be recreated in the middle of the
        // capture; setup takes it to the resumed state.
        ActivityController<KtpVerificationActivity> screen = Robolectric.buildActivity(KtpVerificationActivity.class,
                new Intent(app, KtpVerificationActivity.class)).setup();
        // The take button gets its listener only after the screen has loaded, so the test waits
        // for it before tapping.
        waitFor(() -> screen.get().findViewById(R.id.take).hasOnClickListeners());
        Intent capture = takePhoto(screen.get());
        // The screen is recreated between starting the camera and getting its result. The new
        // instance must still find the photo through the Uri the old one chose.
        screen.recreate();
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(screen.get().findViewById(R.id.send).isEnabled());
    }

    /**
     * Posts a push message and returns its notification's intent. The service takes the millisecond clock as the
     * PendingIntent request code, so this waits for the clock to move on: a message in the same millisecond would get
     * the earlier message's intent.
     */
    private static Intent notified(W38sMessagingService service, NotificationManager nm,
                                   String title, String channel, String key, String value) {
        // Each message uses its title as the body too, and carries one routing key with a value.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", title)
                .addData("body", title).addData("channel_id", channel).addData(key, value).build());
        long posted = System.currentTimeMillis();
        Intent intent = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Finds this message's notification by its title and takes the intent saved in its
            // content PendingIntent.
            if (title.equals(shadowOf(n).getContentTitle().toString())) intent = shadowOf(n.contentIntent).getSavedIntent();
        }
        while (System.currentTimeMillis() == posted) Thread.yield();
        return intent;
    }

    /** Opens the account screen as the drawer does and waits for the stand-in's data. */
    private AccountActivity openAccount() {
        AccountActivity account = startHeld(AccountActivity.class, new Intent(app, AccountActivity.class));
        waitFor(() -> ScreenActions.navItem(account.findViewById(R.id.menu), account.getString(R.string.settings)) != null);
        return account;
    }

    private static String counter(Activity a, int itemId) {
        // The counters are the action views attached to the navigation menu items.
        Menu menu = ((NavigationView) a.findViewById(R.id.menu)).getMenu();
        return text(menu.findItem(itemId).getActionView());
    }

    private static int icon(Activity a, int id) {
        // Gives the drawable resource each ImageView was created from, so icons can be compared by
        // id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void accountTabsMenuLinksSettingsAndExit() throws Exception {
        signIn("sari");
        // Two favorites rows, one address row and one unread notification for sari lead to the
        // counters 2, 1 and 1 below.
        insertRow("favorites", "product_id", "pulsa");
        insertRow("favorites", "product_id", "pulsa");
        insertRow("shipping_address", "name", "Sari");
        server.store().list("notifications").put(new JSONObject().put("id", 90).put("username", "sari")
                .put("title", "Promo").put("message", "Diskon").put("date", "2020-02-10 09:00:00").put("read", false));

        AccountActivity account = openAccount();
        assertEquals("Rp 75.000", counter(account, R.id.balance));
        assertEquals("1", counter(account, R.id.transaction));
        assertEquals("1", counter(account, R.id.notification));
        assertEquals("2", counter(account, R.id.favorite));
        assertTrue(((NavigationView) account.findViewById(R.id.menu)).getMenu().findItem(R.id.shipping_address).isVisible());
        assertEquals("1", counter(account, R.id.shipping_address));
        assertEquals("Sari Wulandari", text(account, R.id.namaLengkap));
        assertEquals("Reseller", text(account, R.id.jenisAkun));
        assertEquals(R.drawable.ic_reseller, icon(account, R.id.icon6));
        assertEquals(R.drawable.ic_female, icon(account, R.id.jenisKelaminIkon));
        assertEquals("085712345678", text(account, R.id.nomorHP));

        // The price list item opens the site's /harga page in WebViewActivity.
        ScreenActions.navClick(ScreenActions.navItem(account.findViewById(R.id.menu), "Daftar Harga"));
        assertEquals(server.siteUrl() + "/harga", nextStarted(WebViewActivity.class).getStringExtra("url"));

        ScreenActions.navClick(ScreenActions.navItem(account.findViewById(R.id.menu), account.getString(R.string.settings)));
        // Settings receives the loaded Account as a serializable extra.
        Account extra = (Account) nextStarted(SettingsActivity.class).getSerializableExtra("account");
        assertEquals("Sari Wulandari", extra.getName());

        // Exit asks for confirmation. The positive button opens the login screen and leaves the
        // session token empty.
        ScreenActions.navClick(ScreenActions.navItem(account.findViewById(R.id.menu), account.getString(R.string.exit)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
        assertEquals("", session().getToken());
    }

    @Test
    public void theAccountMenuIsRestoredWhenTheScreenIsRecreated() {
        signIn("budi");
        // One favorites row, so the favorite counter should read 1.
        insertRow("favorites", "product_id", "pulsa");
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class));
        // The first setup runs while the store is held, as the recreate below does. The menu is
        // awaited only after the store is released.
        synchronized (server.store()) {
            screen.setup();
            settle();
        }
        waitFor(() -> ScreenActions.navItem(screen.get().findViewById(R.id.menu), app.getString(R.string.settings)) != null);
        // the recreated screen's own request is held: only the restored menu tab is looked at
        synchronized (server.store()) {
            screen.recreate();
            settle();
            // The screen is recreated while the store is held, so this count must come from the
            // restored menu and not from a new answer.
            assertEquals("1", counter(screen.get(), R.id.favorite));
        }
    }

    @Test
    public void editProfileChecksThenASaveTheAccountShows() {
        signIn("budi");
        AccountActivity account = openAccount();
        // On the account screen this opens EditProfileActivity; on the edit screen the same call
        // submits the form.
        ScreenActions.option(account);
        EditProfileActivity edit = start(EditProfileActivity.class, nextStarted(EditProfileActivity.class));
        assertEquals("Budi Santoso", text(edit, R.id.namaLengkap));
        assertEquals("Jawa Barat", text(edit, R.id.provinsi));
        assertEquals("Bandung", text(edit, R.id.kota));

        // Each value is too short or not accepted: the literal "Pria" is refused for gender, while
        // the app's R.string.male is accepted below.
        ScreenActions.type(edit, R.id.namaLengkap, "Bu");
        ScreenActions.type(edit, R.id.jenisKelamin, "Pria");
        ScreenActions.type(edit, R.id.kodePos, "401");
        ScreenActions.type(edit, R.id.provinsi, "Ja");
        ScreenActions.type(edit, R.id.kota, "Bd");
        ScreenActions.type(edit, R.id.alamat, "Jl");
        ScreenActions.option(edit);
        assertEquals(edit.getString(R.string.error_full_name_length), inputError(edit, R.id.namaLengkap));
        assertEquals(edit.getString(R.string.error_gender), inputError(edit, R.id.jenisKelamin));
        assertEquals(edit.getString(R.string.error_postal_code_length), inputError(edit, R.id.kodePos));
        assertEquals(edit.getString(R.string.error_province_length), inputError(edit, R.id.provinsi));
        assertEquals(edit.getString(R.string.error_city_length), inputError(edit, R.id.kota));
        assertEquals(edit.getString(R.string.error_address_length), inputError(edit, R.id.alamat));
        // With any field in error, the form stays open and nothing is saved.
        assertFalse(edit.isFinishing());

        ScreenActions.type(edit, R.id.namaLengkap, "Budi Setiawan");
        ScreenActions.type(edit, R.id.jenisKelamin, edit.getString(R.string.male));
        ScreenActions.type(edit, R.id.kodePos, "40115");
        ScreenActions.type(edit, R.id.provinsi, "Jawa Barat");
        ScreenActions.type(edit, R.id.kota, "Bandung");
        ScreenActions.type(edit, R.id.alamat, "Jl. Asia Afrika 8");
        ScreenActions.option(edit);
        // A valid save starts AccountActivity and finishes the edit screen.
        Intent back = nextStarted(AccountActivity.class);
        assertTrue(edit.isFinishing());
        AccountActivity shown = startHeld(AccountActivity.class, back);
        waitFor(() -> "Budi Setiawan".equals(text(shown, R.id.namaLengkap)));
        // The address line joins the street, city, province and postal code, followed by the
        // country.
        assertEquals("Jl. Asia Afrika 8, Bandung, Jawa Barat 40115 - Indonesia", text(shown, R.id.alamat));
    }

    @Test
    public void termsPageLoadsAndItsLinksGoOut() {
        signIn("budi");
        TosActivity tos = start(TosActivity.class, new Intent(app, TosActivity.class));
        WebView page = tos.findViewById(R.id.webView);
        // The terms arrive as HTML loaded with a base URL, so the test waits for that load to
        // happen.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Syarat dan Ketentuan"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, server.siteUrl() + "/");
        // After the page finishes, the progress layout is hidden within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tos.findViewById(R.id.progressLayout).getVisibility());

        // Links on the app's own site are handled in place, returning true, and open in
        // WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(page, server.siteUrl() + "/bantuan"));
        assertEquals(server.siteUrl() + "/bantuan", nextStarted(WebViewActivity.class).getStringExtra("url"));
        // Links to any other host go out through an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(page, "https://contoh.id/kebijakan");
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://contoh.id/kebijakan", out.getDataString());
    }

    @Test
    public void pushMessageNotifiesAndOpensItsScreenThroughTheStartAndANewTokenIsStored() {
        W38sMessagingService service = Robolectric.setupService(W38sMessagingService.class);
        // A new token must be stored in the session straight away.
        service.onNewToken("token-fcm-baru");
        assertEquals("token-fcm-baru", session().getFcmToken());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = notified(service, nm, "Transaksi berhasil", "transactions", "transaction_id", "100");
        // After the first message there must be exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent deposit = notified(service, nm, "Deposit diterima", "transactions", "deposit_id", "7");
        Intent page = notified(service, nm, "Promo baru", "promo", "webview", server.siteUrl() + "/promo");

        signIn("budi");
        // Each intent goes through StartupActivity, which routes it by its data key:
        // transaction_id 100 to transaction details, deposit_id 7 to deposit details, and a
        // webview URL to WebViewActivity.
        start(StartupActivity.class, open);
        assertEquals(100, nextStarted(TransactionDetailsActivity.class).getIntExtra("id", 0));
        start(StartupActivity.class, deposit);
        assertEquals(7, nextStarted(DepositDetailsActivity.class).getIntExtra("id", 0));
        start(StartupActivity.class, page);
        assertEquals(server.siteUrl() + "/promo", nextStarted(WebViewActivity.class).getStringExtra("url"));
    }
}
