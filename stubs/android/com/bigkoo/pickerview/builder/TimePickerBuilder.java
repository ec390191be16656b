// Stand-in for Android-PickerView (com.bigkoo.pickerview): see OnTimeSelectListener.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final TimePickerView view;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        view = new TimePickerView(context, listener);
    }

    public TimePickerBuilder setType(boolean[] type) {
        view.type = type;
        return this;
    }

    /**
     * The labels are ignored in this stub, unlike the library, which shows them beside the wheel
     * columns.
     */
    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        return this;
    }

    public TimePickerBuilder setCancelText(String text) {
        view.cancelText = text;
        return this;
    }

    public TimePickerBuilder setSubmitText(String text) {
        view.submitText = text;
        return this;
    }

    public TimePickerView build() {
        return view;
    }
}
