package com.lordelia.jefactotymp3;

/**
 * The styleable attributes of the custom views, under the names the views read them by.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int AspectRatioImageView_adjustDimension = R.styleable.AspectRatioImageView_adjustDimension;
        static final int AspectRatioImageView_relativeView = R.styleable.AspectRatioImageView_relativeView;
        static final int AspectRatioImageView_widthRatio = R.styleable.AspectRatioImageView_widthRatio;
        static final int AspectRatioImageView_heightRatio = R.styleable.AspectRatioImageView_heightRatio;

        private StyleableAttrs() {
        }
    }
}
