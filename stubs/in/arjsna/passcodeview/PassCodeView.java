// stand-in for in.arjsna:passcodeviewlib (not served by the registry): a PIN entry view with its own keypad.
package in.arjsna.passcodeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.paketkuotadata.apk.R;

/**
 * Draws one slot per digit (app:filled_drawable / app:empty_drawable) above a 3x4 keypad
 * (1-9, empty, 0, delete). Input stops at app:digits characters; every change is reported to the
 * TextChangeListener. Hardware digit and delete keys work as well.
 */
public class PassCodeView extends View {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<"};

    private final int digits;
    private final Drawable filledDrawable;
    private final Drawable emptyDrawable;
    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String passCodeText = "";
    private TextChangeListener listener;

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PassCodeView);
        digits = a.getInt(R.styleable.PassCodeView_digits, 4);
        filledDrawable = a.getDrawable(R.styleable.PassCodeView_filled_drawable);
        emptyDrawable = a.getDrawable(R.styleable.PassCodeView_empty_drawable);
        a.recycle();
        density = context.getResources().getDisplayMetrics().density;
        keyPaint.setTextAlign(Paint.Align.CENTER);
        keyPaint.setTextSize(24 * density);
        keyPaint.setColor(0xFF212121);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public String getPassCodeText() {
        return passCodeText;
    }

    public void reset() {
        setText("");
    }

    /** Shakes the view; with reset true the entered text is cleared first. */
    public void setError(boolean reset) {
        if (reset) {
            reset();
        }
        animate().translationX(16 * density).setDuration(80).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().translationX(0).setDuration(80);
            }
        });
    }

    private void setText(String text) {
        passCodeText = text;
        invalidate();
        if (listener != null) {
            listener.onTextChanged(passCodeText);
        }
    }

    private void press(String key) {
        if (key.equals("<")) {
            if (!passCodeText.isEmpty()) {
                setText(passCodeText.substring(0, passCodeText.length() - 1));
            }
        } else if (!key.isEmpty() && passCodeText.length() < digits) {
            setText(passCodeText + key);
        }
    }

    private float slotRowHeight() {
        return 48 * density;
    }

    private float keyHeight() {
        return 56 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = (int) (slotRowHeight() + 4 * keyHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Digit slots are fixed at 16 dp and key text (above) at 24 dp. The library's PassCodeView
        // reads sizes such as app:digit_size and app:key_text_size from the layout; this stub
        // ignores those attributes.
        int size = (int) (16 * density);
        int gap = (int) (12 * density);
        int left = (getWidth() - digits * size - (digits - 1) * gap) / 2;
        int top = getPaddingTop() + (int) ((slotRowHeight() - size) / 2);
        for (int i = 0; i < digits; i++) {
            Drawable d = i < passCodeText.length() ? filledDrawable : emptyDrawable;
            if (d != null) {
                int x = left + i * (size + gap);
                d.setBounds(x, top, x + size, top + size);
                d.draw(canvas);
            }
        }
        float keyWidth = getWidth() / 3f;
        float keysTop = getPaddingTop() + slotRowHeight();
        for (int i = 0; i < KEYS.length; i++) {
            float cx = (i % 3 + 0.5f) * keyWidth;
            float cy = keysTop + (i / 3 + 0.5f) * keyHeight() - (keyPaint.descent() + keyPaint.ascent()) / 2;
            canvas.drawText(KEYS[i], cx, cy, keyPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float y = event.getY() - getPaddingTop() - slotRowHeight();
            if (y >= 0 && getWidth() > 0) {
                int row = (int) (y / keyHeight());
                int column = Math.min(2, (int) (event.getX() / (getWidth() / 3f)));
                if (row < 4) {
                    press(KEYS[row * 3 + column]);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            press(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            press("<");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
