/*
 * Sizes an ImageView to follow its drawable's intrinsic aspect ratio. The constructor reads five
 * styled attributes once into final fields: a bit mask that chooses width matching, height
 * matching or both, an optional ancestor id, and two ratios. onMeasure starts from the
 * measure-spec sizes minus padding, optionally shrinks them to a fraction of that ancestor's size,
 * then turns the drawable's proportions into an exact spec for the matched dimension or
 * dimensions. It falls back to the standard ImageView measurement when there is no drawable, when
 * no flag is set, or when a needed intrinsic dimension is not positive.
 */
package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally
 * limited to a ratio of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;

    private final int parentId;

    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is a bit mask: bit 1 turns on width matching and bit 2 turns on height
        // matching, so a value of 3 turns on both and 0 turns on neither.
        matchWidth = (array.getInt(0, 0) & 1) == 1;
        matchHeight = (array.getInt(0, 0) & 2) == 2;
        // Index 2 is the ancestor id; with View.NO_ID the ancestor limit in onMeasure is skipped.
        parentId = array.getResourceId(2, View.NO_ID);
        // Both ratios default to 1, and when both are exactly 1 onMeasure skips the ancestor
        // search even if an id is set.
        widthRatio = array.getFloat(3, 1);
        heightRatio = array.getFloat(1, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Total horizontal and vertical padding; it is subtracted to get the content size and
        // added back after scaling, so the ratio applies to the image area only.
        final int h = getPaddingLeft() + getPaddingRight();
        final int v = getPaddingTop() + getPaddingBottom();

        double maxWidth = widthSize - h;
        double maxHeight = heightSize - v;

        // Limit the available size to the scaled size of the ancestor with the given id.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up from the direct parent until it finds the first ancestor with the id or
            // reaches a parent that is not a View; if no ancestor matches, no limit is applied.
            View parent = getParent() instanceof View ? (View) getParent() : null;

            while (parent != null) {
                if (parent.getId() == parentId) {
                    double parentWidth;
                    double parentHeight;
                    ViewGroup.LayoutParams paramsParent = parent.getLayoutParams();
                    if (paramsParent != null) {
                        // A positive layout size is a fixed pixel size and is used directly, while
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so the ancestor's
                        // last measured size is used for them instead.
                        if (paramsParent.width > 0) {
                            parentWidth = paramsParent.width;
                        } else {
                            parentWidth = parent.getMeasuredWidth();
                        }

                        // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give a
                        // content limit of 1000 × 0.5 − 20 = 480.
                        double limitWidth = parentWidth * widthRatio - h;

                        if (paramsParent.height > 0) {
                            parentHeight = paramsParent.height;
                        } else {
                            parentHeight = parent.getMeasuredHeight();
                        }

                        double limitHeight = parentHeight * heightRatio - v;

                        // A limit only replaces the maximum when it is positive and tighter, so an
                        // ancestor measured as 0 (limit 0 − h) leaves the size unchanged.
                        if (limitWidth > 0 && maxWidth > limitWidth) {
                            maxWidth = limitWidth;
                        }

                        if (limitHeight > 0 && maxHeight > limitHeight) {
                            maxHeight = limitHeight;
                        }
                    }
                    // The search stops at the first matching ancestor even when its layout params
                    // are null and no limit was taken from it.
                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double desiredWidth = drawable.getIntrinsicWidth();
                double desiredHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as color drawables, report −1 here, so
                // aspect matching is not possible and the default measurement is used.
                if (desiredWidth <= 0 || desiredHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Scale the drawable so that it fits into both maximum dimensions.
                final double ratio1 = Math.abs(maxWidth / desiredWidth);
                final double ratio2 = Math.abs(maxHeight / desiredHeight);

                final double scale = Math.min(ratio1, ratio2);

                // Adding .5 before the int cast rounds non-negative sizes to the nearest pixel;
                // the padding is then added back.
                final int viewWidth = (int) ((desiredWidth * scale) + .5) + h;
                final int viewHeight = (int) ((desiredHeight * scale) + .5) + v;

                super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                return;
            }

            if (matchWidth) {
                final double desiredWidth = drawable.getIntrinsicWidth();

                if (desiredWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The incoming width spec is kept and only the height is forced. Example: maxWidth
                // 300 and a 600×400 drawable give a height of 300 × 400 / 600 = 200, plus v.
                final double x = maxWidth;
                final double y = x * drawable.getIntrinsicHeight() / desiredWidth;
                final int viewHeight = (int) (y + .5) + v;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                return;
            }

            if (matchHeight) {
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // This mirrors the width-only branch: the height spec is kept and the width is set
                // to maxHeight × intrinsic width / intrinsic height, plus h.
                final double x = maxHeight;
                final double y = x * drawable.getIntrinsicWidth() / desiredHeight;
                final int viewWidth = (int) (y + .5) + h;

                super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }

        // No aspect ratio matching: measure with the given specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
