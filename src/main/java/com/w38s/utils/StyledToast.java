/*
 * Builds a toast with a custom inflated layout whose background shape and icon are chosen by one
 * of the TYPE_ constants. Callers such as WebAppBridge get back a Toast ready to show.
 */
package com.w38s.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.paketkuotadata.apk.R;

public class StyledToast extends Toast {
    public static int TYPE_SUCCESS = 1;
    public static int TYPE_WARNING = 2;
    public static int TYPE_ERROR   = 3;
    public static int TYPE_INFO    = 4;
    public static int TYPE_DEFAULT = 5;

    protected StyledToast() {
        super(null);
    }

    /**
     * Returns a plain Toast, not a StyledToast, with the given duration passed through unchanged.
     * The caller must call show().
     */
    public static Toast makeToast(Context context, String message, int duration, int type) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);

        View toastLayout = View.inflate(context, R.layout.toast_layout, null);
        TextView tv = toastLayout.findViewById(R.id.toast_text);
        LinearLayout ll = toastLayout.findViewById(R.id.toast_type);
        ImageView iv = toastLayout.findViewById(R.id.toast_icon);

        tv.setText(message);

        // A type equal to none of the constants matches no branch, which leaves the layout's own
        // background and icon as inflated.
        if (type == TYPE_SUCCESS) {
            ll.setBackgroundResource(R.drawable.success_shape);
            iv.setImageResource(R.drawable.ic_check_black_24dp);
        } else if (type == TYPE_WARNING) {
            ll.setBackgroundResource(R.drawable.warning_shape);
            iv.setImageResource(R.drawable.ic_warning_black_24dp);
        } else if (type == TYPE_ERROR) {
            ll.setBackgroundResource(R.drawable.error_shape);
            iv.setImageResource(R.drawable.ic_close_black_24dp);
        } else if (type == TYPE_INFO) {
            ll.setBackgroundResource(R.drawable.info_shape);
            iv.setImageResource(R.drawable.ic_info_outline_black_24dp);
        } else if (type == TYPE_DEFAULT) {
            ll.setBackgroundResource(R.drawable.default_shape);
            // The default style has no icon, so the image view is removed from the layout rather
            // than left blank.
            iv.setVisibility(View.GONE);
        }

        toast.setView(toastLayout);

        return toast;
    }
}
