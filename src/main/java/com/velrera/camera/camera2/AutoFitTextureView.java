/*
 * Once given a ratio, this TextureView measures itself to the largest size of that ratio that fits
 * the space its parent offers; with no ratio it takes the offered size.
 */
package com.velrera.camera.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Sets the aspect ratio the view keeps when measured
    public void setAspectRatio(int width, int height) {
        // A zero in either value turns the ratio off, and requestLayout applies the new ratio on
        // the next measure.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        mRatioWidth = width;
        mRatioHeight = height;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            // No ratio
            setMeasuredDimension(width, height);
        } else {
            // Adjust aspect
            if (width < height * mRatioWidth / mRatioHeight) {
                // For 4:3 in 1080x1920, 1920*4/3 is 2560, more than 1080, so the width is kept and
                // the height becomes 1080*3/4 = 810; integer division rounds down.
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                // For 4:3 in 1920x1080, 1080*4/3 is 1440, which fits, so 1440x1080 is used.
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

}
