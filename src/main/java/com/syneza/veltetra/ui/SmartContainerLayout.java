package com.syneza.veltetra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the menu's SmartButtons. The layout puts them side by side; resetLayout stacks them in
 * one column across the width, as the menu wants in portrait.
 */
public class SmartContainerLayout extends LinearLayout {
    public SmartContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetLayout() {
        setOrientation(VERTICAL);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
            params.weight = 0;
            child.setLayoutParams(params);
        }
    }
}
