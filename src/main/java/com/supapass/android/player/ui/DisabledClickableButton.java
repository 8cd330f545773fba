/*
 * Lets a button report taps while it is disabled, to a listener of its own. While it is enabled,
 * or when no such listener is set, touches go through the normal button handling.
 */
package com.supapass.android.player.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A button that still reports taps while disabled, to a listener of its own.
 */
public class DisabledClickableButton extends AppCompatButton {
    private View.OnClickListener onDisabledClickListener;

    public DisabledClickableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDisabledClickListener(View.OnClickListener listener) {
        onDisabledClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button with a listener consumes every event of the gesture, not just the up.
        // The listener therefore fires once per tap, on ACTION_UP.
        if (!isEnabled() && onDisabledClickListener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onDisabledClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
