package com.w38s.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Posts a form to the API and hands the answer to an ApiCallback on the main thread: the body to
 * onSuccess, a transport failure to onError with the error_connecting text.
 */
public class ApiClient {

    private static final OkHttpClient client = new OkHttpClient();

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * The params go as application/x-www-form-urlencoded fields; a null value leaves its field out.
     */
    public void request(String url, Map<String, String> params, ApiCallback cb) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new ConnectionErrorCallback(this, cb));
    }

    public interface ApiCallback {
        void onSuccess(String body);

        void onError(String message);
    }
}
