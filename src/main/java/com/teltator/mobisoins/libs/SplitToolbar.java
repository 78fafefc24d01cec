/*
 * A Toolbar with its content insets zeroed in every constructor, so children start at the
 * toolbar's edges. When matchActionMenuWidth is set, the action menu view is stretched to the full
 * width as it is added.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar {
    /**
     * Read only when a child is added, so it must be set before the action menu view is attached
     * to take effect.
     */
    public boolean matchActionMenuWidth = false;

    public SplitToolbar(Context context) {
        super(context);
        setContentInsetsAbsolute(0, 0);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentInsetsAbsolute(0, 0);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContentInsetsAbsolute(0, 0);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof ActionMenuView && matchActionMenuWidth) {
            // The params object passed in is modified directly before the child is added with it.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        super.addView(child, params);
    }
}
