/*
 * An ImageView that sizes itself from its drawable's own width-to-height proportion, under options
 * read from XML attributes. The constructor reads which dimension(s) to match, an ancestor id and
 * two scale factors. onMeasure may first cap the free space at a scaled size of that ancestor,
 * then derive the dependent dimension from the drawable's intrinsic proportion and pass EXACTLY
 * specs to ImageView's own measuring. With no drawable, with neither flag set, or when the
 * intrinsic size is not positive, the incoming specs pass through unchanged.
 */
package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Stays -1 when the attribute is absent, and -1 turns off the ancestor lookup in onMeasure.
     */
    private final int parentId;
    /**
     * Scales the ancestor's width before it caps this view; the default is 1. When both ratios are
     * 1, the ancestor is ignored even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of ariv_dimensionToMatch turns on width matching and bit 1 turns on height
        // matching; 3 turns on both.
        matchWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_ariv_dimensionToMatch, 0) & 1) == 1);
        matchHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_ariv_dimensionToMatch, 0) & 2) == 2);
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1);
        // All four values are copied into fields first, because the TypedArray must not be read
        // after recycle.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused") int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused") int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int pHoriz = getPaddingLeft() + getPaddingRight();
        int pVert = getPaddingTop() + getPaddingBottom();
        // This is the content box, the spec size minus padding; for example a spec of 300 with
        // padding 16+16 gives 268.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - pHoriz;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - pVert;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // We need to match this view against an ancestor

            ViewParent p = getParent();
            // The walk stops at null or at a parent that is not a View, so an id that matches no
            // ancestor leaves the available sizes as they are.
            while (p != null && p instanceof View) {
                View pView = (View) p;
                if (pView.getId() == parentId) {
                    // This is the ancestor we want to match against
                    double w = 0;
                    double h = 0;
                    ViewGroup.LayoutParams lp = pView.getLayoutParams();
                    if (lp != null) {
                        // An explicit pixel size is used first; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the ancestor's last measured size.
                        if (lp.width > 0) {
                            w = lp.width;
                        } else {
                            w = pView.getMeasuredWidth();
                        }
                        // For example, an ancestor 400 wide with widthRatio 0.5 and padding 10+10
                        // gives w = 180.
                        w *= widthRatio;
                        w -= pHoriz;

                        if (lp.height > 0) {
                            h = lp.height;
                        } else {
                            h = pView.getMeasuredHeight();
                        }
                        h *= heightRatio;
                        h -= pVert;
                    }
                    // The ancestor can only shrink the space, never enlarge it, and a result of
                    // zero or less is ignored.
                    if (w > 0 && availableWidth > w) {
                        availableWidth = w;
                    }
                    if (h > 0 && availableHeight > h) {
                        availableHeight = h;
                    }
                    break;
                }
                p = p.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w <= 0 || h <= 0) {
                    // Unable to determine ratio, just use specified size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The smaller scale keeps the image inside both limits; for 200x300 available
                    // and a 100x100 drawable, the scales are 2 and 3, so 2 is used and the content
                    // is 200x200. abs keeps the scale positive when padding exceeds the spec size.
                    double ratio = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));

                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the specs cover the whole view.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (w * ratio + 0.5) + pHoriz, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) (h * ratio + 0.5) + pVert, View.MeasureSpec.EXACTLY));
                }
            } else if (matchWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w <= 0) {
                    // Unable to determine ratio, just use specified size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // For example, 300 available width and a 200x100 drawable give a height of
                    // 150; the width spec is passed through as it came.
                    double height = availableWidth * h / w;

                    super.onMeasure(
                            widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) (height + 0.5) + pVert,
                                    View.MeasureSpec.EXACTLY));
                }
            } else if (matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (h <= 0) {
                    // Unable to determine ratio, just use specified size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // For example, 120 available height and a 200x100 drawable give a width of
                    // 240; the height spec is passed through as it came.
                    double width = availableHeight * w / h;

                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) (width + 0.5) + pHoriz,
                                    View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
