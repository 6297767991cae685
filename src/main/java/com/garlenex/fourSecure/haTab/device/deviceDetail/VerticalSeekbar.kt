/*
 * A vertical slider whose thumb child is dragged up and down by touch, with its value derived from
 * the thumb's top margin. The top of the drag range maps to the maximum value and the bottom to
 * the minimum. The touch listener moves and clamps the thumb, reports values to an optional
 * listener and triggers a redraw. onDraw then paints a column of circles, gray above the thumb's
 * center and colored below, plus a tip box while dragging. Both value mappings depend on the
 * height stored by onMeasure and the thumb height stored by onLayout, so values are only
 * meaningful after measure and layout have run.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class VerticalSeekbar(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    /**
     * Callbacks receive the value as computed by getThumbValue at the moment of press, release or
     * each move step.
     */
    interface OnThumbActionInterface {
        fun OnThumbDown(thumbValue: Float)
        fun OnThumbUp(thumbValue: Float)
        fun OnThumbMove(thumbValue: Float)
    }

    private lateinit var mThumbMain: View

    private lateinit var mGrayPaint: Paint
    private lateinit var mOvalPaint: Paint
    private lateinit var mPaint: Paint

    private lateinit var mTouchTipPaint: Paint
    private lateinit var mTouchTipTextPaint: Paint
    /**
     * Reused by onDraw to hold measured text bounds, so no Rect is allocated per frame.
     */
    private var textBounds: Rect = Rect()

    /**
     * Offset between the finger's raw Y and the thumb's top margin at press time; only the Y
     * offset is used.
     */
    private var _xDelta: Int = 0
    private var _yDelta: Int = 0

    private var mThumbHeight: Int = 0
    private var mThumbWidth: Int = 0

    private var mThumbMinValue: Float = 0f
    private var mThumbMaxValue: Float = 100f

    private var listener: OnThumbActionInterface? = null

    /**
     * Reserved space above the drag range for the touch tip box; it is also the smallest top
     * margin the thumb can take.
     */
    private val mTipSpace: Float by lazy { UIHelper.mapDPToPixel(35, context) }
    private val mTipRectWidth: Float by lazy { UIHelper.mapDPToPixel(25, context) }
    private val mTipRectHeight: Float by lazy { UIHelper.mapDPToPixel(40, context) }
    /**
     * onDraw loops over half of this count, so 8 pairs of circles are drawn.
     */
    private val mTotalCircles = 17
    var thumbTempString : String = ""
        private set
    /**
     * Resolved on first access, which the init block makes only after inflating the layout that
     * holds this view.
     */
    private val mTempTextView by lazy { findViewById<TextView>(R.id.temp_text_view) }
    private var mDrawTouchTip : Boolean = false
    private var mMeasuredHeight = 0

    init {

        // Reads the label and value range from XML, recycling the typed array in finally even if a
        // read throws.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VerticalSeekbar,
            0, 0
        ).apply {
            try {
                thumbTempString = getString(R.styleable.VerticalSeekbar_thumbText)
                mThumbMinValue = getFloat(R.styleable.VerticalSeekbar_thumbMinValue, 0f)
                mThumbMaxValue = getFloat(R.styleable.VerticalSeekbar_thumbMaxValue, 100f)
            } finally {
                recycle()
            }
        }

        inflate(context, R.layout.custom_vertical_seekbar, this)

        init()

        mThumbMain = findViewById(R.id.thumb)
        mTempTextView.text = thumbTempString

        // Drag handling: the thumb's top margin is its position, and the value is derived from
        // that margin.
        mThumbMain.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()
                val parent = getParent()

                var lParams: FrameLayout.LayoutParams
                when (event.action and MotionEvent.ACTION_MASK) {

                    MotionEvent.ACTION_DOWN -> {
                        // Stops ancestors such as scroll containers from taking over the gesture
                        // while the thumb is held.
                        parent.requestDisallowInterceptTouchEvent(true)
                        mDrawTouchTip = true
                        lParams = view.layoutParams as FrameLayout.LayoutParams

                        // Keeping the finger-to-margin offset lets the thumb follow the finger
                        // without jumping to it.
                        _yDelta = y - lParams.topMargin
                        if(listener != null)
                            listener?.OnThumbDown(getThumbValue())
                    }

                    MotionEvent.ACTION_UP -> {
                        parent.requestDisallowInterceptTouchEvent(false)
                        mDrawTouchTip = false

                        if(listener != null)
                            listener?.OnThumbUp(getThumbValue())
                    }

                    MotionEvent.ACTION_POINTER_DOWN -> {
                    }

                    MotionEvent.ACTION_POINTER_UP -> {
                    }

                    MotionEvent.ACTION_MOVE -> {
                        lParams = view.layoutParams as FrameLayout.LayoutParams

                        // Clamped to [mTipSpace, mMeasuredHeight - mThumbHeight], the same range
                        // the value mapping assumes; e.g. with height 1000, thumb 100 and tip
                        // space 105, margins stay within 105..900.
                        lParams.topMargin = y - _yDelta

                        if (lParams.topMargin < mTipSpace.toInt())
                            lParams.topMargin = mTipSpace.toInt()
                        if (lParams.topMargin + mThumbHeight > mMeasuredHeight) {
                            LogUtils.d("climax.4secure", "mThumbHeight = $mThumbHeight")
                            LogUtils.d("climax.4secure", "measured height = $mMeasuredHeight")

                            LogUtils.d("climax.4secure", "375dp = ${UIHelper.mapDPToPixel(375, context)}")
                            lParams.topMargin = mMeasuredHeight - mThumbHeight
                        }

                        val degree = mapSliderYPositionToDegree(lParams.topMargin)
                        LogUtils.d("climax.4secure", "top margin = ${lParams.topMargin}, degree = $degree")
                        LogUtils.d("climax.4secure", "map degree to topmargin =${mapDegreeToSliderYPosition(degree)}")
                        // Reassigning the params makes the thumb lay out again at the new margin.
                        view.layoutParams = lParams

                        if(listener != null)
                            listener?.OnThumbMove(getThumbValue())
                    }

                    else -> {
                    }
                }

                // Redraws so circle colors and the tip box follow the thumb, or the tip box is
                // removed on release.
                invalidate()
                return true
            }
        })
    }

    fun setThumbString(thumbTempString : String) {
        this.thumbTempString = thumbTempString
        mTempTextView.text = this.thumbTempString
    }

    fun getThumbMinValue() : Float {
        return mThumbMinValue
    }

    /**
     * Only the range changes; the thumb keeps its margin, so its reported value shifts to match.
     */
    fun setThumbMinValue(thumbMinValue : Float) {
        mThumbMinValue = thumbMinValue
        invalidate()
        requestLayout()
    }

    fun getThumbMaxValue() : Float {
        return mThumbMaxValue
    }

    fun setThumbMaxValue(thumbMaxValue : Float) {
        mThumbMaxValue = thumbMaxValue
        invalidate()
        requestLayout()
    }

    fun getThumbValue() : Float {
        val lParams = mThumbMain.layoutParams as FrameLayout.LayoutParams
        return mapSliderYPositionToDegree(lParams.topMargin)
    }

    /**
     * Converts the value to a top margin without the clamping the drag path applies, so values
     * outside min..max place the thumb outside the drag range.
     */
    fun setThumbValue(value : Float) {
        var thumbTopMargin = mapDegreeToSliderYPosition(value)
        var lParams = mThumbMain.layoutParams as FrameLayout.LayoutParams
        lParams.topMargin =  thumbTopMargin
        invalidate()
        requestLayout()
    }

    fun setOnThumbActionListener(listener: OnThumbActionInterface) {
        this.listener = listener
    }

    /**
     * Places every child at the top-left with its measured size; the thumb is positioned inside
     * its own parent by its top margin.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = getChildCount()
        for (i in 0 until count) {
            val child = getChildAt(i)
            val h = child.getMeasuredHeight()
            val w = child.getMeasuredWidth()
            // Records the measured height of the first child laid out, once, while still zero.
            if(mThumbHeight == 0) {
                mThumbHeight = h
                LogUtils.d("climax.4secure", "mThumbHeight = $mThumbHeight")
            }

            child.layout(0, 0, w, h)
        }
    }

    private fun init() {

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.textSize = 50f
        mPaint.color = ContextCompat.getColor(context, R.color.generalTextColor)

        mOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mOvalPaint.color = ContextCompat.getColor(context, R.color.thermostat_mode_heat)

        mGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGrayPaint.color = ContextCompat.getColor(context, R.color.radiator_slider_background)

        mTouchTipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipPaint.color = ContextCompat.getColor(context, R.color.touch_tip_background_color)

        mTouchTipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipTextPaint.color = ContextCompat.getColor(context, R.color.touch_tip_text_color)
        mTouchTipTextPaint.textSize = UIHelper.mapSPToPixel(16, context)

        invalidate()
        requestLayout()
    }

    /**
     * Takes the spec sizes as they are, whatever the mode; the stored height bounds both dragging
     * and the value mapping.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        measureChildren(widthMeasureSpec, heightMeasureSpec)
        var w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)

        mMeasuredHeight = h

        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val ovalWrapAreaHeight: Float = width.toFloat()

        //the height available for the circles, below the touch tip area
        val totalHeight: Float = height - mTipSpace

        //the height for drawing a circle
        val everyCircleWrapHeight: Float = totalHeight / mTotalCircles

        // Radii scale with width: with width 200, max 30, min 10 and step (30 − 10) / 8 = 2.5, so
        // the outermost pair has radius 12.5.
        val maxRadius: Float = ovalWrapAreaHeight * 0.3f / 2
        val minRadius: Float = ovalWrapAreaHeight * 0.1f / 2
        val radiusStep: Float = (maxRadius - minRadius) / (mTotalCircles / 2)


        val lParams = mThumbMain.layoutParams as FrameLayout.LayoutParams
        val topPosition = lParams.topMargin.toFloat()
        // Circles whose center is above this line are drawn gray, which fills the column from the
        // thumb downward.
        val middlePosition = topPosition + mThumbHeight/2

        //draw the circles in pairs moving outward from the middle, shrinking as they go;
        //circles above the thumb center are gray, the others use the oval color
        for (i in 0 until mTotalCircles / 2) {

            // Pairs spread out from the middle of the area below the tip space; at i = 0 both
            // circles share the center. For height 1000 and tip space 105, the center is 552.5 and
            // each step is 895 / 17 ≈ 52.6.
            val topOvalCenterVertical: Float =  (totalHeight / 2) - i * everyCircleWrapHeight +  mTipSpace

            val bottomOvalCenterVertical: Float =  (totalHeight/2) + i * everyCircleWrapHeight +  mTipSpace

            val ovalCenterHorizontal: Float = width / 2f
            canvas.drawCircle(
                ovalCenterHorizontal,
                topOvalCenterVertical,
                maxRadius - i * radiusStep,
                if(topOvalCenterVertical < middlePosition) mGrayPaint else mOvalPaint
            )

            canvas.drawCircle(
                ovalCenterHorizontal,
                bottomOvalCenterVertical,
                maxRadius - i * radiusStep,
                if(bottomOvalCenterVertical < middlePosition) mGrayPaint else mOvalPaint
            )
        }

        if(mDrawTouchTip) {
            // The tip box sits 35dp above the thumb top, which matches the reserved tip space.
            var rect_position = topPosition - UIHelper.mapDPToPixel(35, context)
            canvas.drawRect(0f, rect_position,0f + mTipRectWidth,rect_position + mTipRectHeight, mTouchTipPaint)
            var st = thumbTempString
            mTouchTipTextPaint.getTextBounds(st, 0, st.length, textBounds)
            // Centers the label in the 25dp by 40dp box using its measured bounds.
            canvas.drawText(st, 0f + mTipRectWidth/2 - textBounds.width()/2f,rect_position + mTipRectHeight/2 + textBounds.height()/2f, mTouchTipTextPaint)
        }
    }

    /**
     * Linear map from margin to value with the top bound at max. With range 105..900 and values
     * 0..100, margin 105 gives 100, 900 gives 0 and 502.5 gives 50.
     */
    private fun mapSliderYPositionToDegree(thumbTopMargin: Int): Float {
        val maxThumbPosition = (mMeasuredHeight - mThumbHeight).toFloat()
        val minThumbPosition = mTipSpace
        val totalDegreeRange = mThumbMaxValue - mThumbMinValue

        return mThumbMaxValue - (thumbTopMargin - minThumbPosition) * totalDegreeRange / (maxThumbPosition - minThumbPosition)

    }

    /**
     * Inverse of the map above, truncated to Int. With the same numbers, 50 gives 795 × 50 / 100 +
     * 105 = 502.5, truncated to 502.
     */
    private fun mapDegreeToSliderYPosition(degree: Float): Int {
        val maxThumbPosition = (mMeasuredHeight - mThumbHeight).toFloat()
        val minThumbPosition = mTipSpace
        val totalDegreeRange = mThumbMaxValue - mThumbMinValue

        return ((maxThumbPosition - minThumbPosition) * (mThumbMaxValue - degree) / totalDegreeRange + minThumbPosition).toInt()
    }
}
