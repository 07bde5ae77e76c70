package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String adjust, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(this.activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, adjust).addAttribute(R.attr.relativeView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresByItsAttributes() {
        // height follows the width bound
        AspectRatioImageView byWidth = view("width", 100, 50);
        measure(byWidth, 200, 1000);
        assertEquals(100, byWidth.getMeasuredHeight());

        // width follows the height bound
        AspectRatioImageView byHeight = view("height", 100, 50);
        measure(byHeight, 1000, 200);
        assertEquals(400, byHeight.getMeasuredWidth());

        // both: the image fits both bounds
        AspectRatioImageView both = view("width|height", 600, 400);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // in a scrolling list the height is UNSPECIFIED: only the width bounds the image
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aRelativeAncestorBoundsTheSize() {
        FrameLayout ancestor = new FrameLayout(this.activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width", 100, 50);
        view.setPadding(10, 10, 10, 10);
        ancestor.addView(view);
        measure(view, 1000, 1000);
        // 400 * 0.5 less the padding leaves 180 for the width, so the height is 90 plus the padding
        assertEquals(110, view.getMeasuredHeight());

        // on a screen with no such ancestor the search ends at the window and the spec bounds it
        AspectRatioImageView shown = view("width", 100, 50);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        measure(shown, 200, 1000);
        assertEquals(100, shown.getMeasuredHeight());
    }
}
