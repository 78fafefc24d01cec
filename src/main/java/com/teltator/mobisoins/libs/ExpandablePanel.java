/*
 * A LinearLayout whose content child slides between a collapsed height and its natural height when
 * the handle child is clicked. The constructor reads the collapsed height, the animation duration
 * and the two child ids from XML attributes. onFinishInflate resolves both children, sets the
 * content to the collapsed height and installs the click listener. Each onMeasure re-measures the
 * content's natural height, which the next animation uses as its expanded target. The handle is
 * hidden whenever the content is shorter than the collapsed height.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.teltator.mobisoins.R;

/**
 * Expandable Panel
 */
public class ExpandablePanel extends LinearLayout {
    /**
     * Ids come from the required handle and content attributes; children are looked up by these
     * ids once inflation has finished.
     */
    private final int contentId;
    private final int handleId;
    private View handleView;
    private View contentView;
    /**
     * Flipped on every handle click, right after the animation starts, so it reflects the state
     * the panel is heading to.
     */
    private boolean expanded = false;
    private int collapsedHeight = 0;
    /**
     * Natural height of the content, refreshed on every measure pass; used as the expanded end
     * point of the animation.
     */
    private int contentHeight = 0;
    private int animationDuration = 0;
    private OnExpandListener listener = new NoOpExpandListener();

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Récupérer les propriétés de surcharge définies dans le layout
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
        // Defaults are a collapsed height of 0 and a duration of 500 ms when the attributes are
        // absent.
        collapsedHeight = (int) a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0);
        animationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);

        // A resource id of 0 means the attribute was not set, so a panel without a handle or
        // content attribute fails at construction.
        int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        if (handleId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer" + " to a valid child.");
        }

        int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
        if (contentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer" + " to a valid child.");
        }

        this.handleId = handleId;
        this.contentId = contentId;

        // The TypedArray is recycled only after every value has been copied into fields.
        a.recycle();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    /**
     * Only changes later animations; the content's current layout height was set once in
     * onFinishInflate and is not updated here.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // findViewById searches all descendants, so the handle and content need not be direct
        // children.
        handleView = findViewById(handleId);
        if (handleView == null) {
            throw new IllegalArgumentException("The handle attribute is must refer to an"
                    + " existing child.");
        }

        contentView = findViewById(contentId);
        if (contentView == null) {
            throw new IllegalArgumentException("The content attribute must refer to an"
                    + " existing child.");
        }

        android.view.ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // The panel starts collapsed: the content is forced to the collapsed height, matching
        // expanded being false.
        lp.height = collapsedHeight;
        contentView.setLayoutParams(lp);

        handleView.setOnClickListener(new HandleClickListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the content reports its
        // natural height regardless of its current collapsed layout height.
        contentView.measure(widthMeasureSpec, 0);
        contentHeight = contentView.getMeasuredHeight();
        new StringBuilder().append(contentHeight);
        new StringBuilder().append(collapsedHeight);

        // Example: collapsedHeight 100 with content measuring 80 hides the handle, since there is
        // nothing to reveal; at 100 or more the handle stays visible.
        if (contentHeight < collapsedHeight) {
            handleView.setVisibility(View.GONE);
        } else {
            handleView.setVisibility(View.VISIBLE);
        }

        // The handle's visibility is set before the panel measures itself, so a hidden handle
        // takes no space in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnExpandListener {

    }

    final class HandleClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Animation a;

            // Animates between the collapsed height and the latest measured content height, in the
            // direction opposite to the current state.
            if (expanded) {
                a = new HeightAnimation(contentHeight, collapsedHeight);
            } else {
                a = new HeightAnimation(collapsedHeight, contentHeight);
            }

            a.setDuration(animationDuration);
            contentView.startAnimation(a);
            expanded = !expanded;
        }
    }

    /**
     * Each frame rewrites the content's layout height, which makes the panel re-layout as it grows
     * or shrinks.
     */
    final class HeightAnimation extends Animation {
        private final int startHeight;
        private final int heightDelta;

        public HeightAnimation(int startHeight, int endHeight) {
            this.startHeight = startHeight;
            // Storing the delta keeps each frame to one multiply; a collapse gives a negative
            // delta.
            this.heightDelta = endHeight - startHeight;
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            android.view.ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // Linear in the interpolated time: from 100 to 300 the delta is 200, so at 0.5 the
            // height is 100 + 200 × 0.5 = 200.
            lp.height = (int) (startHeight + heightDelta * interpolatedTime);
            contentView.setLayoutParams(lp);
        }

        @Override
        public final boolean willChangeBounds() {
            // True tells the animation system that this animation changes the view's size, not
            // just how it is drawn.
            return true;
        }
    }

    final class NoOpExpandListener implements OnExpandListener {

    }
}
