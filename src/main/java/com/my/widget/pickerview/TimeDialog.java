/*
 * Builds its layout in code, with three NumberPickers in a weighted row above a confirm button.
 * All pickers report value changes to this dialog, so a change of year or month re-limits the day
 * picker. The constructor triggers that once to set the first limit. The year range lives in
 * static fields shared by every dialog, and confirming builds a cleared Calendar so the hours,
 * minutes and seconds are zero.
 */
package com.my.widget.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Dialog with year, month and day pickers; the confirm button reports the date at midnight.
 */
public class TimeDialog extends Dialog implements NumberPicker.OnValueChangeListener {
    private static int startYear = 1900;
    private static int endYear = 2100;
    private NumberPicker year, month, day;
    private TimePopupWindow.OnTimeSelectListener listener;

    /** Years shown by dialogs made after this call. */
    public static void setRange(int start, int end) {
        startYear = start;
        endYear = end;
    }

    public TimeDialog(Context context, TimePopupWindow.Type type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Calendar now = Calendar.getInstance();
        // A value past the range would wrap round to its start.
        year = picker(startYear, endYear, Math.min(now.get(Calendar.YEAR), endYear));
        month = picker(1, 12, now.get(Calendar.MONTH) + 1);
        day = picker(1, 31, now.get(Calendar.DAY_OF_MONTH));
        // A null picker works because onValueChange ignores its arguments; the call caps the day
        // for the current month, for example 31 down to 30 in April.
        onValueChange(null, 0, 0);
        LinearLayout row = new LinearLayout(context);
        row.addView(year, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(month, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(day, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    // The pickers count months from 1 to 12, while Calendar months start at 0,
                    // hence the minus one.
                    c.set(year.getValue(), month.getValue() - 1, day.getValue());
                    listener.onTimeSelect(c.getTime());
                }
                dismiss();
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(row);
        root.addView(ok);
        setContentView(root);
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker p = new NumberPicker(getContext());
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        p.setOnValueChangedListener(this);
        return p;
    }

    /** Keeps the day within the chosen month. */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Setting day 1 of the chosen month lets getActualMaximum give that month's length, leap
        // years included.
        c.set(year.getValue(), month.getValue() - 1, 1);
        // A maximum below the current value makes the picker drop the day to the new maximum: 31
        // becomes 29 for February of a leap year.
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setOnTimeSelectListener(TimePopupWindow.OnTimeSelectListener listener) {
        this.listener = listener;
    }
}
