/*
 * Handles the save button of the testimonial edit form. Missing text, or text shorter than two
 * characters, puts an error on the surrounding input layout and keeps the form open. Longer text
 * closes the form and goes to the activity's sendTestimonial.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;

class EditTestimonialSendClickListener implements View.OnClickListener {

    final EditTestimonialDialogListener listener;
    final DialogInterface dialog;

    EditTestimonialSendClickListener(EditTestimonialDialogListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (listener.text.getText() == null || listener.text.getText().length() < 2) {
            // The field sits in a frame inside its TextInputLayout, hence the two getParent calls.
            TextInputLayout layout = (TextInputLayout) listener.text.getParent().getParent();
            layout.setError(listener.activity.getString(R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
        } else {
            dialog.dismiss();
            listener.activity.sendTestimonial(listener.text.getText().toString());
        }
    }
}
