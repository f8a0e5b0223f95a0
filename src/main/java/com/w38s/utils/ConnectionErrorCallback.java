package com.w38s.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The OkHttp callback of one ApiClient request: a body goes to the listener's onSuccess and a
 * transport failure to ConnectionErrorRunnable, both on the main thread.
 */
class ConnectionErrorCallback implements Callback {
    final ApiClient owner;
    final ApiClient.ApiCallback listener;

    ConnectionErrorCallback(ApiClient owner, ApiClient.ApiCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.handler.post(new ConnectionErrorRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) {
        final String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        } finally {
            response.close();
        }
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(body);
            }
        });
    }
}
