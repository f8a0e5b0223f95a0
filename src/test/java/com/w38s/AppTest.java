package com.w38s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.model.AppPreferences;
import com.google.firebase.FirebaseApp;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.provider.FirebaseInitProvider;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.PicassoProvider;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApiServer;

/**
 * Base of the app's tests: each test gets a fresh stand-in API server on a free port (or, with -Dsite.url, a server
 * already running there), the app's `site_url` pointed at it, and the phone's part of the start that Robolectric
 * leaves out (the manifest's content providers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        String site = System.getProperty("site.url");
        if (site == null) {
            System.setProperty("standin.quiet", "true");
            server = ApiServer.start(0);
            site = server.siteUrl();
        }
        app = RuntimeEnvironment.getApplication();
        resetPreferences();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", site).commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.paketkuotadata.apk.com.squareup.picasso");
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.paketkuotadata.apk.firebaseinitprovider");
        }
    }

    @After
    public void stopHost() {
        if (server != null) {
            server.stop();
        }
    }

    protected AppPreferences session() {
        return AppPreferences.getInstance(app);
    }

    /** A stored session for the account, as a login leaves it, with the start-up data that StartupActivity loads. */
    protected void signIn(String username) {
        session().setUsername(username);
        session().setToken(server.store().issueToken(username));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("share_location_rejected", true).commit();
        resetPreferences();
    }

    /**
     * AppPreferences is a process-wide singleton that keeps the first Context it is given (and opens links from it):
     * each test starts without one, and the first screen creates it, as on a phone.
     */
    protected static void resetPreferences() {
        try {
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, letting the stand-in answer on its own threads, until the condition holds (30 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        poll(condition, () -> shadowOf(Looper.getMainLooper()).idle(), 20);
    }

    /**
     * Like waitFor, but the looper's clock moves too (frames and delayed posts run), as on a phone; it moves with the
     * rounds, so with real time: a check of a timer moves the clock by hand, with no wait in between.
     */
    protected static void waitForMovingClock(BooleanSupplier condition) {
        poll(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)), 5);
    }

    /** Runs the looper's step, then checks the condition, pausing between rounds, until it holds (30 s at most). */
    private static void poll(BooleanSupplier condition, Runnable looperStep, long pauseMillis) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            looperStep.run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what is posted and 100 ms of the looper's clock (layout, dialogs appearing), as a phone's frames would. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the next activity of the app's that is started (the system's permission screens aside), checks its class. */
    protected Intent nextStarted(Class<? extends Activity> expected) {
        return checked(nextIntent(intent -> intent.getComponent() != null, false), expected);
    }

    /** nextStarted, with the looper's clock moving meanwhile (see waitForMovingClock). */
    protected Intent nextStartedMovingClock(Class<? extends Activity> expected) {
        return checked(nextIntent(intent -> intent.getComponent() != null, true), expected);
    }

    /** The next Intent the app starts, of any kind (a chooser, a view of a link), with the looper's clock moving. */
    protected Intent nextStartedIntent() {
        return nextIntent(intent -> true, true);
    }

    /** Waits for the next started Intent that the filter accepts (the ones before it are dropped). */
    private Intent nextIntent(Predicate<Intent> accepted, boolean movingClock) {
        Intent[] next = new Intent[1];
        BooleanSupplier found = () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && accepted.test(next[0]);
        if (movingClock) {
            waitForMovingClock(found);
        } else {
            waitFor(found);
        }
        return next[0];
    }

    /** Fails unless the Intent starts the expected activity; returns it. */
    private static Intent checked(Intent intent, Class<? extends Activity> expected) {
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return intent;
    }

    /** Starts the activity with the Intent as the system does (created, started, resumed, visible). */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the activity while the stand-in is held (its handlers lock the store), so that the answer comes after the
     * first frames, as it does over a network.
     */
    protected <T extends Activity> T startHeld(Class<T> type, Intent intent) {
        synchronized (server.store()) {
            T activity = start(type, intent);
            settle();
            return activity;
        }
    }

    /** A signed-in start: StartupActivity loads the start-up data and starts the home screen, whose Intent is returned. */
    protected Intent startSignedIn(String username) {
        signIn(username);
        start(StartupActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartupActivity.class.getName()));
        return nextStarted(HomeActivity.class);
    }

    /** The text of a TextView. */
    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the TextView with that id below the root. */
    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The text of the TextView with that id in the screen. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with that id in the dialog. */
    protected static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /**
     * The page that the WebView shows for the data it was last given: loadDataWithBaseURL and a base64 loadData take
     * it as it is; any other loadData is read as a URL's data, percent-decoded and cut at the first '#'.
     */
    protected static String shownPage(WebView view) {
        ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(view).getLastLoadDataWithBaseURL();
        if (withBase != null) {
            return withBase.data;
        }
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        if ("base64".equals(data.encoding)) {
            return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return Uri.decode(data.data.split("#", -1)[0]);
    }

    /** The text of the latest StyledToast, or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), R.id.toast_text);
    }

    /** The message of the app's error dialog when it is the latest dialog and showing, else null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : text(message);
    }

    /** The error of the TextInputLayout around the screen's field with that id, or null. */
    protected static String inputError(Activity screen, int fieldId) {
        return inputError(screen.findViewById(fieldId));
    }

    /** The error of the TextInputLayout around the dialog's field with that id, or null. */
    protected static String inputError(Dialog dialog, int fieldId) {
        return inputError(dialog.findViewById(fieldId));
    }

    /** The error of the TextInputLayout around the field, or null. */
    private static String inputError(View field) {
        CharSequence error = ((TextInputLayout) field.getParent().getParent()).getError();
        return error == null ? null : error.toString();
    }

    /** The item of the menu with that title, or null. */
    protected static MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Taps the menu's item with that title, then lets what the tap posts run. */
    protected static void tapMenuItem(Menu menu, String title) {
        MenuItem item = menuItem(menu, title);
        if (item == null) {
            fail("no menu item " + title);
        }
        ((MenuBuilder) menu).performItemAction(item, 0);
        settle();
    }

    /** The user pulls the screen's SwipeRefreshLayout down (and the clock runs past its animation). */
    protected static void pullToRefresh(Activity screen) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The view of the list's row at that position, scrolled to and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth() > 0 ? list.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the bottom (after the layout has settled), as the user does to get the next page. */
    protected static void scrollToBottom(NestedScrollView scroll) {
        settle();
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /** Inserts a row into a table of the app's database: column, value, column, value, ... (integers stay integers). */
    protected void insertRow(String table, Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Integer) {
                row.put((String) columnsAndValues[i], (Integer) value);
            } else {
                row.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        try (SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase()) {
            db.insert(table, null, row);
        }
    }

    /** How many rows of the app's database table match the SQL condition (null: all of them). */
    protected long rowCount(String table, String where) {
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, table, where, null);
        }
    }

    /** A form post to the API as the app sends it (ApiClient, the session's auth params + the given keys); the answer. */
    protected JSONObject postToApi(String path, String... keysAndValues) throws Exception {
        Map<String, String> params = session().getAuthParams();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        String[] answer = new String[1];
        new ApiClient(app).request(session().buildApiUrl(path), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                answer[0] = body;
            }

            @Override
            public void onError(String message) {
                answer[0] = "{\"success\":false}";
            }
        });
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** Copies what the stand-in writes to its log (codes sent "by SMS / e-mail", captchas) while still printing it. */
    protected static final class StandInLog implements AutoCloseable {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final PrintStream original = System.out;

        /** Starts copying (until close). */
        static StandInLog capture() {
            StandInLog log = new StandInLog();
            System.setOut(new PrintStream(new java.io.OutputStream() {
                @Override
                public void write(int b) {
                    log.original.write(b);
                    synchronized (log.out) {
                        log.out.write(b);
                    }
                }
            }, true));
            return log;
        }

        @Override
        public void close() {
            System.setOut(original);
        }

        /** The first group of the last log line matching the pattern. */
        public String find(String regex) {
            String text;
            synchronized (out) {
                text = out.toString();
            }
            Matcher m = Pattern.compile(regex).matcher(text);
            String found = null;
            while (m.find()) {
                found = m.group(1);
            }
            if (found == null) {
                throw new AssertionError("not in the log: " + regex);
            }
            return found;
        }
    }
}
