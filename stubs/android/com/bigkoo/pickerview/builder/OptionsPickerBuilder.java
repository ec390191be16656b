// Stand-in for Android-PickerView (com.bigkoo.pickerview): see OnTimeSelectListener.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final OptionsPickerView view;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        view = new OptionsPickerView(context, listener);
    }

    public OptionsPickerBuilder setCancelText(String text) {
        view.cancelText = text;
        return this;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        view.submitText = text;
        return this;
    }

    /**
     * The size is ignored in this stub, unlike the library, which sets the text size of the wheel
     * items.
     */
    public OptionsPickerBuilder setContentTextSize(int size) {
        return this;
    }

    public OptionsPickerView build() {
        return view;
    }
}
