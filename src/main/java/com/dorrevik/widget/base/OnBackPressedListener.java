/*
 * Callback that a BaseDialog asks first when back is pressed.
 */
package com.dorrevik.widget.base;

public interface OnBackPressedListener {
    /**
     * @return true when the back key was handled
     */
    boolean onBackPressed();
}
