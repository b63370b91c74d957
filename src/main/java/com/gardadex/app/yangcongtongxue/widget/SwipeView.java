/*
 * A FrameLayout that slides its second child left over the first to uncover it, by up to the first
 * child's width. onInterceptTouchEvent records the press and claims the gesture once a move is
 * mostly horizontal; onTouchEvent then follows the finger from the offset at press time and, on
 * release, animates fully open or closed. opened holds the logical state, and the listener hears
 * every press and each change between open and closed.
 */
package com.gardadex.app.yangcongtongxue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左滑显示删除：第一个子View是底层的删除按钮（靠右），第二个子View是上层的内容，左滑内容露出删除按钮
 */
public class SwipeView extends FrameLayout {

    private OnSwipeChangeListener onSwipeChangeListener;
    private boolean opened;
    private boolean dragging;
    private float downX, downY, downOffset;
    /**
     * Minimum horizontal travel in pixels before a move counts as a swipe.
     */
    private final int touchSlop;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View content() {
        return getChildAt(1);
    }

    /**
     * Before layout the first child's width is zero, so open and drags move nothing.
     */
    private int range() {
        return getChildAt(0).getWidth();
    }

    /**
     * 是否处于打开（露出删除）状态
     */
    public boolean getState() {
        return opened;
    }

    public void open() {
        // The animation always runs, but the listener fires only on a real change.
        content().animate().translationX(-range()).setDuration(200);
        if (!opened) {
            opened = true;
            if (onSwipeChangeListener != null)
                onSwipeChangeListener.onOpen(this);
        }
    }

    public void close() {
        content().animate().translationX(0).setDuration(200);
        if (opened) {
            opened = false;
            if (onSwipeChangeListener != null)
                onSwipeChangeListener.onClose(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Horizontal travel must beat both the slop and vertical travel, so vertical
                // scrolling stays with the parent; the parent is then barred from taking the
                // gesture back.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // While false, a tap keeps going to the child under it.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped between minus range and zero: with range 120, a press at offset -120 and
                // a finger moved 50 right gives -70.
                float offset = Math.max(-range(), Math.min(0, downOffset + ev.getX() - downX));
                if (offset != downOffset)
                    dragging = true;
                content().animate().cancel();
                content().setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Snaps open past half the range: with range 120, -61 opens and -60 closes.
                    if (content().getTranslationX() < -range() / 2f) open();
                    else close();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        // A drag on an open row continues from its open position.
        downOffset = content().getTranslationX();
        dragging = false;
        if (onSwipeChangeListener != null)
            onSwipeChangeListener.onDown(this);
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
