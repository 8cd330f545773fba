/*
 * An AppCompatEditText that adds no behaviour; its one constructor is the context-plus-attributes
 * form that layout inflation calls.
 */
package com.supapass.kit.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The comment entry's edit text.
 */
public class OnKeyPreImeAppCompatEditText extends AppCompatEditText {
	public OnKeyPreImeAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
