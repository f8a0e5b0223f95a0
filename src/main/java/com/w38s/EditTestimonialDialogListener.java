package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * On show, wires the edit-testimonial form as the new-testimonial form is wired, except that send
 * goes through EditTestimonialSendClickListener.
 */
class EditTestimonialDialogListener extends TestimonialDialogListener {

    EditTestimonialDialogListener(TransactionDetailsActivity activity, MaterialButton close, MaterialButton send, TextInputEditText text) {
        super(activity, close, send, text);
    }

    @Override
    View.OnClickListener sendListener(DialogInterface dialog) {
        return new EditTestimonialSendClickListener(this, dialog);
    }
}
