// Stand-in for Android-PickerView (com.bigkoo.pickerview): a dialog with one platform
// NumberPicker over the items; submit hands the picked index to the listener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    private List<?> items;
    private int selected;
    public String cancelText, submitText;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * This stub takes only one level of items, unlike the library, which also has overloads with
     * second and third lists for linked columns.
     */
    public void setPicker(List<?> items) {
        this.items = items;
    }

    public void setTitleText(String text) {
        title = text;
    }

    public void setSelectOptions(int option) {
        selected = option;
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(context);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(items.get(i));
        }
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setValue(selected);
        new AlertDialog.Builder(context).setTitle(title).setView(picker)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, (d, w) -> listener.onOptionsSelect(picker.getValue(), 0, 0, null))
                .show();
    }
}
