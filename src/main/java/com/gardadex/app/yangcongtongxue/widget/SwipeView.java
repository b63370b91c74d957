package com.gardadex.app.yangcongtongxue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeView extends FrameLayout {

    private OnSwipeChangeListener onSwipeChangeListener;

    public SwipeView(Context context) {
        super(context);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getState() {
        return false;
    }

    public void close() {
    }

    public void setOnSwipeChangeListener(OnSwipeChangeListener onSwipeChangeListener) {
        this.onSwipeChangeListener = onSwipeChangeListener;
    }

    public interface OnSwipeChangeListener {
        void onOpen(SwipeView swipeView);

        void onDown(SwipeView swipeView);

        void onClose(SwipeView swipeView);
    }
}
