/*
 * Custom view that draws a centered horizontal row of circles, outlining each one and filling only
 * the one whose index equals the current step. Sizes come from the display density once, in the
 * constructor. setCount causes a new measure and redraw, while setCurrent causes only a redraw.
 * onMeasure and onDraw compute the same row width, so the drawn row matches the measured size.
 */
package com.garlenex.fourSecure.wifiSetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of step dots for the Wi-Fi setup wizard: {@code count} dots, the {@code current} one (0-based) filled.
 */
public class CircleIndicator extends View {

    private int   mCount = 0;
    private int   mCurrent = 0;
    private final float mRadius;
    private final float mSpacing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mSpacing = 8 * density;
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(density);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Negative counts become 0, which draws nothing. Layout is requested again because the
        // width depends on the count.
        mCount = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        // Not range-checked: a value outside 0..count-1 leaves every dot outlined.
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Count 3 at density 2 (radius 8 px, gap 16 px) gives 3·16 + 2·16 = 80 px wide and 16 + 2
        // = 18 px high, plus padding. The stroke width in the height leaves room for the outline.
        int width = (int) (mCount * 2 * mRadius + Math.max(0, mCount - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius + mPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = mCount * 2 * mRadius + Math.max(0, mCount - 1) * mSpacing;
        // x starts at the first circle's center, so the row sits centered in the full view width.
        float x = (getWidth() - total) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setStyle(i == mCurrent ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mSpacing;
        }
    }
}
