package com.my.widget.pickerview;

import java.util.Date;

/**
 * Holds the picker's mode and its listener; TimeDialog shows the picker.
 */
public class TimePopupWindow {
    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }
}
