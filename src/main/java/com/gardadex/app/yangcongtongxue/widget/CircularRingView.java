package com.gardadex.app.yangcongtongxue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircularRingView extends View {

    public CircularRingView(Context context) {
        super(context);
    }

    public CircularRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTotal(double total) {
    }

    public void setAryColor(int[] aryColor) {
    }

    public void setAryColorValue(double[] aryColorValue) {
    }
}
