package com.w38s.dialog.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The loading ring: a box of ringSize pixels (rounded by cornerRadius when rounded) holding a ring
 * of segmentCount segments and, below it, the message.
 * The selected segment has ringColor; the highlightCount segments behind it fade toward
 * highlightColor, and the rest sit at the mix strokeRatio of the two.
 * The ring's outer diameter is ringRatio of its area, its inner radius innerRatio of the outer, a
 * segment's width radius percent of the outer radius. With a message, textRatio of the box height
 * goes to the text, whose size is at most size pixels and spacingRatio of that area.
 */
public class RingView extends View {
    private final int ringSize;
    private final int ringColor;
    private final float strokeRatio;
    private final float radius;
    private final int highlightCount;
    private final int segmentCount;
    private final float innerRatio;
    private final float ringRatio;
    private final float textRatio;
    private final int backgroundColor;
    private final int textColor;
    private final String message;
    private final float cornerRadius;
    private final int highlightColor;
    private final float spacingRatio;
    private final int size;
    private final boolean rounded;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    private volatile int selectedSegment = 0;

    public RingView(Context context, int ringSize, int ringColor, float strokeRatio, float radius,
                    int highlightCount, int segmentCount, float innerRatio, float ringRatio,
                    float textRatio, int backgroundColor, int textColor, String message,
                    float cornerRadius, int highlightColor, float spacingRatio, int size,
                    boolean rounded) {
        super(context);
        this.ringSize = ringSize;
        this.ringColor = ringColor;
        this.strokeRatio = strokeRatio;
        this.radius = radius;
        this.highlightCount = highlightCount;
        this.segmentCount = segmentCount;
        this.innerRatio = innerRatio;
        this.ringRatio = ringRatio;
        this.textRatio = textRatio;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.message = message;
        this.cornerRadius = cornerRadius;
        this.highlightColor = highlightColor;
        this.spacingRatio = spacingRatio;
        this.size = size;
        this.rounded = rounded;
    }

    /**
     * May be called from any thread; the redraw is posted to the UI thread.
     */
    public void setSelectedSegment(int segment) {
        selectedSegment = segment;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(ringSize, ringSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        box.set(0, 0, ringSize, ringSize);
        float corner = rounded ? cornerRadius : 0;
        canvas.drawRoundRect(box, corner, corner, paint);

        boolean hasText = message != null && !message.isEmpty();
        float textArea = hasText ? ringSize * textRatio : 0;
        float ringArea = ringSize - textArea;
        float cx = ringSize / 2f;
        float cy = ringArea / 2f + (hasText ? textArea / 4f : 0);
        float outer = ringArea * ringRatio / 2f;
        float inner = outer * innerRatio;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(outer * radius / 100f);
        int selected = selectedSegment;
        for (int i = 0; i < segmentCount; i++) {
            int behind = (selected - i + segmentCount) % segmentCount;
            float fade = behind < highlightCount ? strokeRatio * behind / highlightCount : strokeRatio;
            paint.setColor(mix(ringColor, highlightColor, fade));
            double angle = 2 * Math.PI * i / segmentCount - Math.PI / 2;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, paint);
        }

        if (hasText) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.min(size, textArea * spacingRatio));
            float width = paint.measureText(message);
            if (width > ringSize * 0.9f) {
                paint.setTextSize(paint.getTextSize() * ringSize * 0.9f / width);
            }
            canvas.drawText(message, cx, ringArea + textArea / 4f, paint);
        }
    }

    private static int mix(int from, int to, float amount) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * amount),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }
}
