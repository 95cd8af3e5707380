/*
 * Receives a view's new and previous heights on each size change.
 */
package com.dorrevik.widget.base;

public interface OnSizeChangedListener {
    void onSizeChanged(int newHeight, int oldHeight);
}
