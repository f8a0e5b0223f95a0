package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the progress layout of the terms screen once its slide-out animation ends.
 */
class ProgressLayoutAnimatorListener extends AnimatorListenerAdapter {
    final TosWebViewClient client;

    ProgressLayoutAnimatorListener(TosWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        client.callback.layout.setVisibility(View.GONE);
    }
}
