/*
 * An AbsoluteLayout that still measures its children but reports its own size straight from its
 * layout params, ignoring the parent's measure specs.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

class FixedAbsoluteLayout extends AbsoluteLayout {

    public FixedAbsoluteLayout(Context context) {
        super(context);
    }

    public FixedAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Layout params must already be set when measuring happens.
        ViewGroup.LayoutParams params = getLayoutParams();
        setMeasuredDimension(params.width, params.height);
    }
}
