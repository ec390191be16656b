// Stand-in for Android-PickerView (com.bigkoo.pickerview): a dialog with the platform's date and
// time pickers (the columns that setType turns on); submit hands the picked time to the listener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private String title;
    private Calendar date = Calendar.getInstance();
    public boolean[] type = {true, true, true, true, true, true};
    public String cancelText, submitText;

    public TimePickerView(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTitleText(String text) {
        title = text;
    }

    public void setDate(Calendar calendar) {
        date = (Calendar) calendar.clone();
    }

    public void show() {
        final DatePicker dp = new DatePicker(context);
        final TimePicker tp = new TimePicker(context);
        dp.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        tp.setIs24HourView(true);
        tp.setHour(date.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(date.get(Calendar.MINUTE));
        dp.setVisibility(type[0] || type[1] || type[2] ? View.VISIBLE : View.GONE);
        tp.setVisibility(type[3] || type[4] ? View.VISIBLE : View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(dp);
        layout.addView(tp);
        new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, (d, w) -> {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    // Seconds are always 0 here, and the date and time pickers only show or hide
                    // as a whole. The library instead has one wheel for each of the six setType
                    // columns, seconds included.
                    c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getHour(), tp.getMinute(), 0);
                    listener.onTimeSelect(c.getTime(), null);
                }).show();
    }
}
