/*
 * Paints the strip that a RecyclerView row uncovers while it is being swiped. The Builder carries
 * the arguments of ItemTouchHelper.Callback's onChildDraw, a colour, and optionally an icon
 * resource. draw fills the strip with the colour and, once the strip is wide enough, draws the
 * icon vertically centred near the edge the row has left.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints a coloured background and an icon in the space a row uncovers while it is swiped.
 */
public class SwipeBackgroundDrawer {
    private final Builder config;

    private SwipeBackgroundDrawer(Builder config) {
        this.config = config;
    }

    public void draw() {
        // Drags and an unmoved row uncover nothing, so there is nothing to paint.
        if (config.actionState != ItemTouchHelper.ACTION_STATE_SWIPE || config.dX == 0) {
            return;
        }

        View item = config.viewHolder.itemView;
        int top = item.getTop();
        int bottom = item.getBottom();
        int left, right;
        // A positive dX means the row has moved right and uncovered its left side. For example, a
        // row from 0 to 1080 swiped with dX -200 fills 880 to 1080.
        if (config.dX > 0) {
            left = item.getLeft();
            right = item.getLeft() + (int) config.dX;
        } else {
            left = item.getRight() + (int) config.dX;
            right = item.getRight();
        }

        Paint paint = new Paint();
        paint.setColor(config.backgroundColor);
        config.canvas.drawRect(left, top, right, bottom, paint);

        // 0 is the value when setIcon was never called, and the background alone is drawn.
        if (config.icon == 0) {
            return;
        }
        Drawable icon = ContextCompat.getDrawable(config.context, config.icon);
        if (icon == null) {
            return;
        }
        int size = icon.getIntrinsicHeight();
        // The same margin is used above the icon and beside the row edge. A 120-pixel row with a
        // 48-pixel icon gives 36.
        int margin = (bottom - top - size) / 2;
        int iconTop = top + margin;
        // The icon sits margin pixels in from the edge the row moved away from.
        int iconLeft = config.dX > 0 ? item.getLeft() + margin : item.getRight() - margin - size;
        // The icon shows only once the uncovered space is wide enough to hold it.
        if (right - left < size + margin) {
            return;
        }
        icon.setBounds(iconLeft, iconTop, iconLeft + size, iconTop + size);
        config.canvas.save();
        // Clipping to the strip keeps the icon from painting over the moved row.
        config.canvas.clipRect(left, top, right, bottom);
        icon.draw(config.canvas);
        config.canvas.restore();
    }

    public static class Builder {
        private final Context context;
        private final Canvas canvas;
        private final RecyclerView.ViewHolder viewHolder;
        private final float dX;
        private final int actionState;
        private int backgroundColor;
        private int icon;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
            this.context = context;
            this.canvas = canvas;
            this.viewHolder = viewHolder;
            this.dX = dX;
            this.actionState = actionState;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setIcon(int drawableRes) {
            this.icon = drawableRes;
            return this;
        }

        public SwipeBackgroundDrawer build() {
            return new SwipeBackgroundDrawer(this);
        }
    }
}
