/*
 * LinearLayout that passes each size change's new and old height to onResizeListener after its own
 * handling; the widths are not passed on. With no listener set, it behaves as a plain
 * LinearLayout.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 大小变化时通知监听器的LinearLayout(软键盘弹出与收起)
 */
public class ResizeLinearLayout extends LinearLayout {
    public OnSizeChangedListener onResizeListener;

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onResizeListener != null) {
            // On the first layout oldh is 0, so the listener sees a 0 old height once.
            onResizeListener.onSizeChanged(h, oldh);
        }
    }
}
