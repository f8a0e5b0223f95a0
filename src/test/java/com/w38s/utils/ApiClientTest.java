/*
 * Robolectric tests that call ApiClient.request against a local ApiServer and check that its
 * result reaches the callback on the main looper. Each test starts a server in setUp (with 0 as
 * its port) and stops it in tearDown. The shared callback stores the body or error message and
 * whether it ran on the main thread. await pumps the main looper until one of them is set, and
 * then the test asserts on them.
 */
package com.w38s.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.paketkuotadata.apk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiServer server;
    private Context context;

    /**
     * These stay null until the callback sets one; JUnit makes a new test instance for each test
     * method, so no value carries over between tests.
     */
    private String body, error;
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private final ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(String b) {
            // Compares the calling thread's looper with the main looper, so the tests can assert
            // that ApiClient delivers results on the UI thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            body = b;
        }

        @Override
        public void onError(String message) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            error = message;
        }
    };

    /**
     * Polls for up to 10 seconds. Under Robolectric the main looper runs queued tasks only when
     * idled, so each pass idles it and lets a result posted to the main thread arrive, then sleeps
     * 10 ms. On timeout it returns without failing, and the null checks in the test catch the
     * missing result.
     */
    private void await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (body == null && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void formPostBodyReachesOnSuccessOnMainThread() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", "budi");
        params.put("password", "rahasia1");
        // A null value is part of the form on purpose: the request must still succeed with it.
        params.put("app_version_name", null);
        new ApiClient(context).request(server.siteUrl() + "/api/v2/login", params, callback);
        await();

        assertNull(error);
        assertTrue(onMainThread);
        JSONObject json = new JSONObject(body);
        assertTrue(json.getBoolean("success"));
        assertTrue(json.getJSONObject("results").getString("token").length() > 0);
    }

    @Test
    public void refusedConnectionReachesOnErrorWithErrorConnecting() throws Exception {
        int port;
        // Binding to port 0 makes the OS pick a free port. Closing the socket at once leaves
        // nothing listening there, so the request below gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new ApiClient(context).request("http://127.0.0.1:" + port + "/api/v2/login", new HashMap<String, String>(), callback);
        await();

        assertNull(body);
        assertTrue(onMainThread);
        // A refused connection must give the app's error_connecting string, not the raw exception
        // text.
        assertEquals(context.getString(R.string.error_connecting), error);
    }
}
