/*
 * Reports a connection failure by passing the localized error_connecting message to the listener
 * held by its ConnectionErrorCallback through onError.
 */
package com.w38s.utils;

import com.paketkuotadata.apk.R;

class ConnectionErrorRunnable implements Runnable {
    final ConnectionErrorCallback callback;

    ConnectionErrorRunnable(ConnectionErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.onError(callback.owner.context.getString(R.string.error_connecting));
    }
}
