// Stand-in for circleprogress's DonutProgress: the only version a registry serves (1.1.0) lacks
// setStartingDegree and a float setProgress, which the app calls. A ring that draws its progress
// from the starting degree, with the remaining seconds' text in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private int max = 100;
    private float textSize;
    private int startingDegree;
    private int finishedColor = Color.rgb(66, 137, 229);
    private int unfinishedColor = Color.rgb(204, 204, 204);

    /**
     * This stub does not read the donut_ attributes in the layout XML, unlike the library, so
     * colors, max, text size and starting degree come only from the setters.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float sweep = max > 0 ? 360f * progress / max : 0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(unfinishedColor);
        canvas.drawArc(oval, startingDegree + sweep, 360 - sweep, false, paint);
        paint.setColor(finishedColor);
        canvas.drawArc(oval, startingDegree, sweep, false, paint);
        // No text is drawn until setTextSize gives a positive size, and then it is a bare whole
        // number, unlike the library, which draws text by default with a percent suffix.
        if (textSize > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf((int) progress), getWidth() / 2f, (getHeight() + textSize) / 2.5f, paint);
        }
    }
}
