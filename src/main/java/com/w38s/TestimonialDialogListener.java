/*
 * Attaches the button handlers only when the dialog is shown, because they need its
 * DialogInterface to dismiss it. Close dismisses directly. Send gets its handler from
 * sendListener, which EditTestimonialDialogListener overrides to reuse this wiring.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * On show, wires the new-testimonial form: close dismisses the dialog, send goes through
 * TestimonialSendClickListener.
 */
class TestimonialDialogListener implements DialogInterface.OnShowListener {

    /**
     * The activity and form views are kept package-visible for the send handler, which receives
     * this listener.
     */
    final TransactionDetailsActivity activity;
    final MaterialButton close;
    final MaterialButton send;
    final TextInputEditText text;

    TestimonialDialogListener(TransactionDetailsActivity activity, MaterialButton close, MaterialButton send, TextInputEditText text) {
        this.activity = activity;
        this.close = close;
        this.send = send;
        this.text = text;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        send.setOnClickListener(sendListener(dialog));
    }

    /**
     * Override point that changes only what send does; the close wiring stays shared.
     */
    View.OnClickListener sendListener(DialogInterface dialog) {
        return new TestimonialSendClickListener(this, dialog);
    }
}
