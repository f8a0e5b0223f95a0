/*
 * Drives a cold start from the launcher through the location prompt, the login form and a second
 * startup pass to the home screen. Along the way it checks the signed-in session, the loaded
 * product list and the home drawer and sections. Each screen is built by hand from the intent the
 * previous one started, so the order of the nextStarted calls follows the app's own order of
 * screens.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.paketkuotadata.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupJobsTest extends AppTest {

    @Test
    public void launcherGoesThroughLoginToHomeWithTheServersCatalogue() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartupActivity.class.getName());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // The user answers the location question: no.
        waitFor(() -> shadowOf(startup).getLastRequestedPermission() != null);
        // The denial is delivered with the request code the activity itself used, so the test
        // first waits until a permission request exists.
        startup.onRequestPermissionsResult(shadowOf(startup).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup().get();

        ((EditText) login.findViewById(R.id.username)).setText("budi");
        ((EditText) login.findViewById(R.id.password)).setText("rahasia1");
        login.findViewById(R.id.button).performClick();

        // A successful login starts the startup screen again rather than going straight to home,
        // and the session already holds the username at that point.
        Intent again = nextStarted(StartupActivity.class);
        assertEquals("budi", session().getUsername());
        StartupActivity loaded = Robolectric.buildActivity(StartupActivity.class, again).setup().get();
        Intent home = nextStarted(HomeActivity.class);
        // Startup finishes once it has handed off to home.
        assertTrue(loaded.isFinishing());
        assertTrue(session().getProducts().size() > 0);
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        NavigationView drawer = homeActivity.findViewById(R.id.nav_view);
        TextView name = drawer.getHeaderView(0).findViewById(R.id.navHeaderName);
        // The drawer header name is filled in later, so the test polls for it rather than
        // asserting at once.
        waitFor(() -> "Budi Santoso".equals(name.getText().toString()));
        LinearLayout pages = homeActivity.findViewById(R.id.pages);
        assertEquals("Kategori", ((TextView) pages.getChildAt(1).findViewById(R.id.title)).getText().toString());
        System.out.println("Home: " + name.getText() + ", saldo " + session().getPreferences().getString("balance_str", ""));
        // Prints every section; a child without a title view is reported as a banner or web block.
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView title = pages.getChildAt(i).findViewById(R.id.title);
            System.out.println("  section " + i + ": " + (title == null ? "(banner/web)" : title.getText()));
        }
    }
}
