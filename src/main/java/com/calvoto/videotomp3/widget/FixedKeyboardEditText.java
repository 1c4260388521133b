/*
 * An EditText whose showKeyboard requests focus and shows the soft keyboard. If the window doesn't
 * have focus yet, the request is held in a pending flag and retried from onWindowFocusChanged.
 */
package com.calvoto.videotomp3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class FixedKeyboardEditText extends AppCompatEditText {
    private boolean pendingShowKeyboard = false;

    public FixedKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showKeyboardIfNeeded() {
        // Without window focus, the flag stays set for the next focus change. Once the window has
        // focus, the flag is cleared whether or not this view is focused, so each request is tried
        // only once.
        if (hasWindowFocus() && pendingShowKeyboard) {
            if (isFocused()) {
                // Posted, so the input method call runs after the current call returns, not during
                // it.
                post(new Runnable() {
                    public void run() {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(FixedKeyboardEditText.this, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
            pendingShowKeyboard = false;
        }
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        showKeyboardIfNeeded();
    }

    public void showKeyboard() {
        requestFocus();
        this.pendingShowKeyboard = true;
        showKeyboardIfNeeded();
    }
}
