/*
 * Shows a modal loading indicator: a RingView ring whose highlighted segment steps around on a
 * Timer. Builder collects the look and behavior. build creates the dialog, show sizes the ring
 * from the screen and starts the timer, and a dismiss cancels the timer and drops the ring so the
 * next show builds a new one. The timer task runs on the Timer's own thread and shares tick with
 * the dialog.
 */
package com.w38s.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;

import com.paketkuotadata.apk.R;
import com.w38s.dialog.view.RingView;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends
        BaseDialog {
    /**
     * Holds every setting; each show reads the settings from here rather than from a copy.
     */
    private Builder config;

    private Timer timer;

    /**
     * Step counter shared by the timer task and the dismiss listener; it stays between 0 and
     * segmentCount.
     */
    private int tick = 0;

    private RingView ringView;

    private LoadingDialog(Builder config) {
        super(config.context, config.style);
        this.config = config;

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling here stops the ring from moving after the dialog is gone.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                tick = 0;
                // Cleared so the next show builds a fresh ring at the current screen size.
                ringView = null;
            }
        });
    }

    @Override
    public void show() {
        if (ringView == null) {
            // If getScreenSize returns 1080, the default ratio of 0.25 gives a ring size of 270.
            int ringSize = (int) (getScreenSize(config.context) * config.sizeRatio);
            ringView = new RingView(config.context, ringSize,
                    config.ringColor, config.strokeRatio, config.radius, config.highlightCount,
                    config.segmentCount, config.innerRatio, config.ringRatio,
                    config.textRatio, config.backgroundColor, config.textColor, config.message,
                    config.cornerRadius, config.highlightColor, config.spacingRatio,
                    config.size, config.rounded);
        }

        // The ring is set as the content on every show, even when it is reused.
        super.setContentView(ringView);
        super.setCancelable(config.cancelable);
        super.show();

        // The default speed of 9 gives 1000 / 9 = 111.1, cut to 111 ms per step. A speed above
        // 1000 gives 0, and scheduleAtFixedRate throws IllegalArgumentException for that period.
        long tickValue = (long) (1000 / config.speed);

        // A timer left from an earlier show() is stopped, so only one moves the ring.
        if (timer != null) {
            timer.cancel();
        }

        // Moves the highlighted segment forward (or backward) on every tick
        timer = new Timer();
        // The task keeps its own reference to the ring, as a dismiss drops the field while a tick
        // may be running.
        final RingView ring = ringView;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // With 12 segments the steps run 0, 1, ... 11, then 0 again.
                int currentTick = tick % config.segmentCount;

                // Any maxPercent other than 100 runs the ring backward: step 3 of 12 selects
                // segment 8.
                if (config.maxPercent == 100) {
                    ring.setSelectedSegment(currentTick);
                } else {
                    ring.setSelectedSegment(config.segmentCount - 1 - currentTick);
                }

                // Resetting to 1 after step 0 keeps tick from growing without bound.
                if (currentTick == 0) {
                    tick = 1;
                } else {
                    tick++;
                }
            }
        }, tickValue, tickValue);
    }

    /**
     * Only message and cancelable have setters; all other fields keep these defaults.
     */
    public static class Builder {
        private Context context;
        private int style = R.style.ACPLDialog;
        private float sizeRatio = 0.25f;
        private float ringRatio = 0.55f;
        private float textRatio = 0.27f;
        private int ringColor = Color.BLACK;
        private int backgroundColor = Color.WHITE;
        private int textColor = Color.DKGRAY;
        private int segmentCount = 12;
        private int highlightCount = 9;
        private float innerRatio = 0.5f;
        private float radius = 20f;
        private float strokeRatio = 0.5f;
        private int maxPercent = 100;
        private float speed = 9f;
        private String message = null;
        private int highlightColor = Color.WHITE;
        private float spacingRatio = 0.5f;
        private float cornerRadius = 40f;
        private int size = 40;
        private boolean rounded = true;
        /**
         * Off by default, so back presses and outside taps leave the dialog showing.
         */
        private boolean cancelable = false;

        public Builder(Context context) {
            this.context = context;

            // On API level 23 (M) and below, the corner radius drops from 40 to 25.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                cornerRadius = 25f;
            }
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each dialog keeps a reference to this builder and reads it at every show, so later
         * setter calls also change the next show of dialogs already built.
         */
        public LoadingDialog build() {
            return new LoadingDialog(this);
        }
    }
}
