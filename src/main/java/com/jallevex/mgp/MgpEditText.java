/*
 * An EditText that catches Back before the input method sees it, finishes the hosting Activity and
 * consumes the key, so Back closes the screen instead of only hiding the keyboard; the context
 * must be an Activity.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MgpEditText extends EditText {

	public MgpEditText(Context context) {
		super(context);
	}
	
	public MgpEditText(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public MgpEditText(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean res;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			((Activity)this.getContext()).finish();
			res = true;
		}
		else {
			res = super.dispatchKeyEventPreIme(event);
		}
		return res;
	}
}
