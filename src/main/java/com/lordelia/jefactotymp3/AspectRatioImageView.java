package com.lordelia.jefactotymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView which maintains the aspect ratio of the image it is dealing with
 * (uses attrs from XML)
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // adjustDimension is a bit set: 0x01 adjusts width and 0x02 adjusts height, so 3 adjusts
        // both. The default 0 adjusts neither, and measuring then falls through to plain
        // ImageView.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 0x01) == 0x01);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 0x02) == 0x02);
        // -1 means no relative view. The id is only used when widthRatio or heightRatio differs
        // from 1.0.
        relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        double maxWidth = widthSize - paddingWidth;
        double maxHeight = heightSize - paddingHeight;

        View relativeView = null;
        if (relativeViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Only ancestors are searched, and the search stops at the first one whose id matches.
            // The window's view root above the top view is no View, so the search ends there.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                relativeView = (View) parent;
                if (relativeView.getId() == this.relativeViewId) {
                    double relativeWidth = -1.0;
                    double relativeHeight = -1.0;
                    ViewGroup.LayoutParams rlp = relativeView.getLayoutParams();
                    if (rlp != null) {
                        // The explicit layout size is used when it is positive, otherwise the last
                        // measured size. For example, a width of 400 with widthRatio 0.5 and
                        // padding 20 gives 180.
                        relativeWidth = (rlp.width > 0 ? rlp.width : relativeView.getMeasuredWidth()) * widthRatio - paddingWidth;
                        relativeHeight = (rlp.height > 0 ? rlp.height : relativeView.getMeasuredHeight()) * heightRatio - paddingHeight;
                    }
                    // The relative bound can only shrink the spec bound, never grow it.
                    // Non-positive results are ignored.
                    if (relativeWidth > 0 && maxWidth > relativeWidth) {
                        maxWidth = relativeWidth;
                    }
                    if (relativeHeight > 0 && maxHeight > relativeHeight) {
                        maxHeight = relativeHeight;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // ImageView picks a matrix based on input w/h & drawable w/h
            int w, h;

            if (adjustWidth && adjustHeight) {
                double realWidth = d.getIntrinsicWidth();
                double realHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they get default ImageView
                // measuring, as do two UNSPECIFIED specs, which give no bound to fit.
                if (realWidth > 0 && realHeight > 0
                        && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // The smaller scale makes the image fit both bounds. For example, bounds of
                    // 300x300 with a 600x400 drawable give a ratio of 0.5, so 300x200 plus
                    // padding; the +0.5 rounds to the nearest pixel. An UNSPECIFIED spec, as in a
                    // scrolling list, bounds nothing, so only the other side sets the scale.
                    double widthScale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(maxWidth / realWidth);
                    double heightScale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(maxHeight / realHeight);
                    double ratio = Math.min(widthScale, heightScale);
                    w = (int)(realWidth * ratio + 0.5) + paddingWidth;
                    h = (int)(realHeight * ratio + 0.5) + paddingHeight;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustWidth) {
                double realWidth = d.getIntrinsicWidth();
                // An UNSPECIFIED width gives no bound to follow, so ImageView measures it.
                if (realWidth > 0 && widthMode != MeasureSpec.UNSPECIFIED) {
                    // Height follows the width bound. For example, a maxWidth of 200 with a 100x50
                    // drawable gives h = 100 + paddingHeight. The width spec passes through
                    // unchanged.
                    h = (int)(maxWidth * d.getIntrinsicHeight() / realWidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustHeight) {
                double realHeight = d.getIntrinsicHeight();
                // An UNSPECIFIED height gives no bound to follow, so ImageView measures it.
                if (realHeight > 0 && heightMode != MeasureSpec.UNSPECIFIED) {
                    // Width follows the height bound. For example, a maxHeight of 200 with a
                    // 100x50 drawable gives w = 400 + paddingWidth.
                    w = (int)(maxHeight * d.getIntrinsicWidth() / realHeight + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Both specs are EXACTLY, so ImageView keeps the computed size and only fits the
            // drawable inside it.
            int boundedWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int boundedHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

            super.onMeasure(boundedWidthSpec, boundedHeightSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
