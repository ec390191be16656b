// Stand-in for GifView (com.ant.liao), which no registry serves: an ImageView that shows the
// given image at the given size.
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        setImageResource(resId);
    }

    public void setShowDimension(int width, int height) {
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        requestLayout();
    }
}
