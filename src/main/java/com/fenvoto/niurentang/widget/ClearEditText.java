package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right while it holds text; tapping the icon empties it. Other
 * taps keep the normal handling, so an OnClickListener still gets them.
 */
public class ClearEditText extends EditText {
	private Drawable clear;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) getTextSize();
		clear.setBounds(0, 0, size, size);
		updateIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateIcon();
	}

	private void updateIcon() {
		// Called from the super constructor too, before clear is set.
		if (clear != null) {
			Drawable[] d = getCompoundDrawables();
			setCompoundDrawables(d[0], d[1], length() > 0 ? clear : null, d[3]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - clear.getBounds().width()) {
			setText("");
			// A cancel ends the press without a click.
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
