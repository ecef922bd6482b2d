/*
 * Extends ScrollView with two optional callbacks, both fed from onScrollChanged. One receives
 * every scroll change together with this view; the other fires whenever the visible bottom reaches
 * or passes the bottom of the last child. Either can be left null and is then skipped.
 */
package com.valvoza.jetcontacts.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll, and reaching the bottom of its child.
 */
public class JetContactsScrollView extends ScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(JetContactsScrollView v, int x, int y, int oldX, int oldY);
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnScrollViewListener onScrollViewListener;
    private OnBottomReachedListener onBottomReachedListener;

    public JetContactsScrollView(Context context) {
        super(context);
    }

    public JetContactsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
        // With no child, getChildAt(-1) returns null and the bottom check is skipped.
        View child = getChildAt(getChildCount() - 1);
        if (onBottomReachedListener != null && child != null
                && child.getBottom() - (getHeight() + getScrollY()) <= 0) {
            onBottomReachedListener.onBottomReached();
        }
    }
}
