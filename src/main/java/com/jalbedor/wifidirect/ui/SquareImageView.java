/*
 * An image view whose height always follows its width, for square grid thumbnails.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 高度等于宽度的 ImageView，用于网格缩略图。
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the height obey the same constraint as
        // the width, so the view measures square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
