/*
 * Draws a ring chart: a grey full circle as the track, then one coloured arc per value, each
 * sweeping its share of 360 degrees of total and starting at the top, where the previous arc
 * ended. The three setters each store their input and request a redraw, so they may be called in
 * any order.
 */
package com.gardadex.app.yangcongtongxue.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环：各个值按占总数的比例画成不同颜色的弧，从顶部顺时针依次排列
 */
public class CircularRingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private double total;
    private int[] aryColor = new int[0];
    /**
     * Read by index alongside aryColor, so aryColor needs at least as many entries as this array.
     */
    private double[] aryColorValue = new double[0];

    public CircularRingView(Context context) {
        this(context, null);
    }

    public CircularRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setTotal(double total) {
        this.total = total;
        invalidate();
    }

    public void setAryColor(int[] aryColor) {
        this.aryColor = aryColor;
        invalidate();
    }

    public void setAryColorValue(double[] aryColorValue) {
        this.aryColorValue = aryColorValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        // Insets the square by half the stroke, because a stroke is centred on its path; a 200 px
        // view gives a stroke of 20 and an oval from 10 to 190.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        paint.setColor(Color.parseColor("#E0E0E0"));
        canvas.drawOval(oval, paint);
        float start = -90;
        // Only the track is drawn while total is zero or negative, which also keeps the division
        // finite.
        for (int i = 0; i < aryColorValue.length && total > 0; i++) {
            float sweep = (float) (aryColorValue[i] * 360 / total);
            paint.setColor(aryColor[i]);
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
