package com.supapass.kit.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An edit text that lets a listener see keys before the input method does (e.g. back to close).
 */
public class OnKeyPreImeAppCompatEditText extends AppCompatEditText {
	public interface OnKeyPreImeListener {
		boolean onKeyPreIme(int keyCode, KeyEvent event);
	}

	private OnKeyPreImeListener onKeyPreImeListener;

	public OnKeyPreImeAppCompatEditText(Context context) {
		super(context);
	}

	public OnKeyPreImeAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnKeyPreImeAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		onKeyPreImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
