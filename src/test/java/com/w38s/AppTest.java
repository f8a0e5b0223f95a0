package com.w38s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.model.AppPreferences;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity of the app's that is started (the system's permission screens aside), checks its class. */
    protected Intent nextStarted(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            fail("started " + next[0].getComponent().getClassName() + ", expected " + expected.getName());
        }
        return next[0];
    }
}
