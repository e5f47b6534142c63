/*
 * Turns text edits into one validation callback: after each change, the subclass's validate
 * receives the watched view and its whole current text.
 */
package com.quavitec.privacy.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * TextWatcher that hands the full text of its view to {@link #validate} after every change.
 */
public abstract class TextValidator implements TextWatcher {
    private final TextView textView;

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the stored view rather than s, so validate always sees the view given to the
        // constructor.
        validate(textView, textView.getText().toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
