/*
 * A ListView that, once setExpanded(true) is called, measures every row and fixes its own height
 * to the total. This lets a parent ScrollView scroll the whole list instead of the list scrolling
 * inside a small viewport. With the flag off it measures like a plain ListView.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

// Changes the height of a ListView
// so that it shows its entire content inside a ScrollView
public class ExpandableHeightListView extends ListView {

    /**
     * Read on every measure pass, so toggling it takes effect at the next layout.
     */
    private boolean expanded = false;

    public ExpandableHeightListView(Context context) {
        super(context);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // MEASURED_SIZE_MASK is the largest size a MeasureSpec can carry, so AT_MOST with it
            // lets the list report the full height of all its rows rather than the parent's
            // height.
            int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Copying the measured height into the layout params pins the height for the parent's
            // layout, so the parent cannot shrink the list back down.
            params.height = getMeasuredHeight();
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
