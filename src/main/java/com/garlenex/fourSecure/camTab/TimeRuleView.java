/*
 * Draws a scrollable timeline whose only position state is mCurrentTime, from which onDraw derives
 * the visible window, the recorded bars and the minute ticks. Drags in onTouchEvent turn pixel
 * deltas into seconds through secondsToPixels. Flings run an OverScroller in pixel space, and
 * computeScroll maps its position back to seconds. Every position change goes through
 * setCurrentTime, which clamps, notifies the time listener and redraws. Labels use mEnterTime,
 * mEnterSec and mEnterMin to line timeline seconds up with clock minutes and hours.
 */
package com.garlenex.fourSecure.camTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The playback timeline: the last 24 hours as a ruler that scrolls under a centre line.
 * The value is in seconds, 0 = 24 hours ago, MAX_TIME_VALUE = now (the time of day set with setEnterTime).
 * The view shows mBorderTime seconds either side of the centre line; recorded parts are drawn as bars.
 */
public class TimeRuleView extends View {

    public static final int MAX_TIME_VALUE = 24 * 60 * 60;

    /** A recorded segment, in timeline seconds. */
    public static class TimePart {
        public int startTime;
        public int endTime;
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int newTimeValue);
    }

    public interface OnFlingStopListener {
        void onFlingStopped();
    }

    private float mBorderTime = 15 * 60;   // seconds from the centre line to either edge
    private int   mCurrentTime = MAX_TIME_VALUE;
    private int   mEnterTime;              // time of day (seconds) at MAX_TIME_VALUE
    /**
     * Seconds offset added to timeline values so that ticks land on whole clock minutes.
     */
    private int   mEnterSec;
    /**
     * Minute offset added to the tick's minute count to decide which ticks are 5-minute ticks.
     */
    private int   mEnterMin;
    private List<TimePart> mTimePartList = new ArrayList<>();

    private OnTimeChangedListener mOnTimeChangedListener;
    private OnFlingStopListener   mOnFlingStopListener;

    private final Paint mRulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mLastX;
    private boolean mFlinging = false;

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mScroller = new OverScroller(context);
        mRulePaint.setColor(Color.GRAY);
        mRulePaint.setStrokeWidth(mDensity);
        mPartPaint.setColor(0x8000C853);
        mIndicatorPaint.setColor(Color.RED);
        mIndicatorPaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextSize(10 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static String formatTimeHHmmss(int timeValue) {
        // The double modulo wraps negative and overflowing values into 0..86399, so -5 gives 86395
        // and prints "23:59:55".
        int value = ((timeValue % MAX_TIME_VALUE) + MAX_TIME_VALUE) % MAX_TIME_VALUE;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", value / 3600, value % 3600 / 60, value % 60);
    }

    public float getmBorderTime() {
        return mBorderTime;
    }

    public void setEnterTime(int enterTime) {
        mEnterTime = enterTime;
        invalidate();
    }

    public void setEnterSec(int enterSec) {
        mEnterSec = enterSec;
        invalidate();
    }

    public void setEnterMin(int enterMin) {
        mEnterMin = enterMin;
        invalidate();
    }

    public void setTimePartList(List<TimePart> timePartList) {
        mTimePartList = timePartList != null ? timePartList : new ArrayList<TimePart>();
        invalidate();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setOnFlingStopListener(OnFlingStopListener listener) {
        mOnFlingStopListener = listener;
    }

    /**
     * Pixels per timeline second. A 1080 px width with the 900 s border gives 1080 / 1800 = 0.6.
     * It is 0 before layout, which the callers check for.
     */
    private float secondsToPixels() {
        return getWidth() / (2 * mBorderTime);
    }

    private void setCurrentTime(int value) {
        // Clamps to 0..MAX_TIME_VALUE and only notifies and redraws when the clamped value
        // actually changes, so dragging past an end fires nothing.
        value = Math.max(0, Math.min(MAX_TIME_VALUE, value));
        if (value != mCurrentTime) {
            mCurrentTime = value;
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onTimeChanged(mCurrentTime);
            }
            invalidate();
        }
    }

    private void flingStopped() {
        mFlinging = false;
        if (mOnFlingStopListener != null) {
            mOnFlingStopListener.onFlingStopped();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is the full screen width and 60 dp tall, and resolveSize lets the
        // parent's measure spec override either.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (60 * mDensity);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a width the scale would be zero, so nothing is drawn.
        if (getWidth() == 0) {
            return;
        }
        float pps = secondsToPixels();
        float centerX = getWidth() / 2f;
        int height = getHeight();
        int left = (int) (mCurrentTime - mBorderTime);
        int right = (int) (mCurrentTime + mBorderTime);

        // recorded parts
        for (TimePart part : mTimePartList) {
            // Parts wholly outside the visible window are skipped, and parts that partly overlap
            // it are drawn and clipped by the canvas.
            if (part.endTime < left || part.startTime > right) {
                continue;
            }
            float x1 = centerX + (part.startTime - mCurrentTime) * pps;
            float x2 = centerX + (part.endTime - mCurrentTime) * pps;
            // Bars are kept at least one dp wide, so a part whose start equals its end still
            // shows.
            canvas.drawRect(x1, height * 0.5f, Math.max(x2, x1 + mDensity), height, mPartPaint);
        }

        // ruler: a tick each minute, a longer tick and a label each 5 minutes
        canvas.drawLine(0, height - mDensity, getWidth(), height - mDensity, mRulePaint);
        // Rounds left down to the nearest t where t + mEnterSec is a multiple of 60. With left =
        // 3000 and mEnterSec = 20, (3020 % 60) = 20 and firstMinute = 2980.
        int firstMinute = left - ((left + mEnterSec) % 60 + 60) % 60;
        for (int t = firstMinute; t <= right; t += 60) {
            // Ticks before 24 hours ago or after now are not drawn.
            if (t < 0 || t > MAX_TIME_VALUE) {
                continue;
            }
            float x = centerX + (t - mCurrentTime) * pps;
            // With t = 2980, mEnterSec = 20 and mEnterMin = 7, the result is (3000/60 + 7) % 60 =
            // 57, so this gets a short tick. The outer +60 % 60 keeps the result non-negative.
            int minute = (((t + mEnterSec) / 60 + mEnterMin) % 60 + 60) % 60;
            if (minute % 5 == 0) {
                canvas.drawLine(x, height * 0.5f, x, height, mRulePaint);
                // The label is the clock time mEnterTime + t, cut to HH:mm.
                canvas.drawText(formatTimeHHmmss(mEnterTime + t).substring(0, 5), x, height * 0.4f, mTextPaint);
            } else {
                canvas.drawLine(x, height * 0.75f, x, height, mRulePaint);
            }
        }

        // centre line
        canvas.drawLine(centerX, 0, centerX, height, mIndicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // The tracker is obtained lazily and recycled on UP or CANCEL, so each gesture gets a
        // fresh one.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a fling stops it where it is. The listener is then told the
                // fling stopped on the following UP.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float pps = secondsToPixels();
                if (pps > 0) {
                    // Moving the finger left makes dt positive, moving toward later times. With
                    // pps = 0.6, a 10 px drag gives dt = 16, and mLastX moves by 9.6 px, so the
                    // 0.4 px remainder carries into the next move instead of being lost to
                    // truncation.
                    int dt = (int) ((mLastX - event.getX()) / pps);
                    if (dt != 0) {
                        setCurrentTime(mCurrentTime + dt);
                        mLastX -= dt * pps;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Releases slower than 50 dp per second, or any release before layout, end without
                // a fling.
                if (Math.abs(velocity) > 50 * mDensity && secondsToPixels() > 0) {
                    int startX = (int) (mCurrentTime * secondsToPixels());
                    // The fling runs in pixel space, starting at mCurrentTime * pps and bounded to
                    // 0..MAX_TIME_VALUE * pps. The velocity is negated so a leftward flick moves
                    // to later times, matching the drag direction.
                    mScroller.fling(startX, 0, (int) -velocity, 0, 0, (int) (MAX_TIME_VALUE * secondsToPixels()), 0, 0);
                    mFlinging = true;
                    invalidate();
                } else {
                    flingStopped();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Turns the scroller's pixel position back into seconds. The explicit invalidate keeps
            // computeScroll being called even when the time did not change this frame.
            setCurrentTime((int) (mScroller.getCurrX() / secondsToPixels()));
            invalidate();
        } else if (mFlinging) {
            // Runs once when the fling ends, because flingStopped clears mFlinging.
            flingStopped();
        }
    }
}
