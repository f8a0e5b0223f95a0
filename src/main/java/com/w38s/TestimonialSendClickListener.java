/*
 * Handles the send button of the new-testimonial form the same way. No text, or fewer than two
 * characters, shows an error on the enclosing TextInputLayout and leaves the form open. Valid text
 * closes the form and is passed to sendTestimonial.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;

class TestimonialSendClickListener implements View.OnClickListener {

    final TestimonialDialogListener listener;
    final DialogInterface dialog;

    TestimonialSendClickListener(TestimonialDialogListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (listener.text.getText() == null || listener.text.getText().length() < 2) {
            // The error goes on the layout two levels up, which shows error text, rather than on
            // the field itself.
            TextInputLayout layout = (TextInputLayout) listener.text.getParent().getParent();
            layout.setError(listener.activity.getString(R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
        } else {
            dialog.dismiss();
            listener.activity.sendTestimonial(listener.text.getText().toString());
        }
    }
}
