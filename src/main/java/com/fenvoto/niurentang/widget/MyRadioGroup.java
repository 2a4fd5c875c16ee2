package com.fenvoto.niurentang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * LinearLayout that keeps one RadioButton checked among those nested at any depth, whether the
 * user or the code checks it, and reports the checked id.
 */
public class MyRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener listener;
	private CompoundButton checked;

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		listener = l;
		// Buttons added to nested layouts after inflation are found here.
		find(this);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		find(child);
	}

	private void find(View v) {
		if (v instanceof RadioButton) {
			((RadioButton) v).setOnCheckedChangeListener(this);
			if (((RadioButton) v).isChecked()) {
				checked = (RadioButton) v;
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (!isChecked || button == checked) {
			if (!isChecked && button == checked) {
				checked = null;
			}
			return;
		}
		CompoundButton old = checked;
		checked = button;
		if (old != null) {
			old.setChecked(false);
		}
		if (listener != null) {
			listener.onCheckedChanged(this, button.getId());
		}
	}
}
