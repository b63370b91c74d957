/*
 * A SeekBar that draws its progress as a percentage label above the thumb and can be made
 * read-only. The constructor adds top padding to leave room for the label, and onDraw places the
 * text relative to that padding.
 */
package com.gardadex.app.yangcongtongxue.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 在滑块上方显示当前进度数字的SeekBar
 */
public class NumberSeekBar extends SeekBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean canScroll = true;

    public NumberSeekBar(Context context) {
        this(context, null);
    }

    public NumberSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#282647"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // One and a half text heights of extra top padding: 12sp at scaled density 2 is 24 px
        // text, so 36 px are added.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) (paint.getTextSize() * 1.5f), getPaddingRight(), getPaddingBottom());
    }

    /**
     * false时只展示进度，不能拖动
     */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When false the touch is reported unhandled and never reaches the seek bar.
        return canScroll && super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumb bounds are relative to the padded track shifted by the thumb offset, so this
        // converts the thumb centre to view coordinates; with no thumb the label sits at the track
        // start.
        float x = getPaddingLeft() - getThumbOffset() + (getThumb() == null ? 0 : getThumb().getBounds().centerX());
        // The baseline is a third of the text size above the padded top, inside the added room.
        canvas.drawText(getProgress() + "%", x, getPaddingTop() - paint.getTextSize() / 3, paint);
    }
}
