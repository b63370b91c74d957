/*
 * An EditText that puts a clear icon in the right compound-drawable slot only while it has focus
 * and holds text, and empties itself when a finger lifts over that icon. Focus changes and every
 * text change both rerun showClear, so the icon follows both conditions.
 */
package com.gardadex.app.yangcongtongxue.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.gardadex.app.yangcongtongxue.R;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除按钮，点击清空
 */
public class ClearEditText extends EditText {

    private Drawable clear;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clear = getResources().getDrawable(R.drawable.clear, null);
        // Bounds must be set here because setCompoundDrawables, unlike its intrinsic-bounds
        // variant, draws with whatever bounds the drawable already has.
        clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
        setOnFocusChangeListener((v, hasFocus) -> showClear());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showClear();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showClear();
    }

    private void showClear() {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables from the layout and swaps only the right one.
        setCompoundDrawables(d[0], d[1], hasFocus() && length() > 0 ? clear : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit zone is the strip between the text area's right edge and the right padding,
        // where the right drawable sits; checking the slot stops a tap there from clearing a field
        // whose icon is hidden.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight() && event.getX() <= getWidth() - getPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
