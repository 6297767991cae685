/*
 * A vertical two-thumb slider that positions two inflated thumb views by the top margin of their
 * FrameLayout.LayoutParams and converts between that margin and a value in [min, max] with one
 * linear mapping. The mapping depends on mMeasuredHeight, so values set before the first measure
 * are applied again in onMeasure once a non-zero height is known. onDraw paints a centered column
 * of circles: those below the lower thumb get the lower paint, those above the upper thumb get the
 * upper paint, and the rest are gray. While a thumb is held, onDraw also draws a tip box above it.
 * One shared touch listener drags either thumb, clamps its margin, redraws, and reports down, move
 * and up events to the optional listener.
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
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * description: Vertical Seekbar for Thermostat that has 2 thumbs
 * @param context
 * @param attrs
 */
class VerticalSeekbar_2Thumbs(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    // Layout dimensions
    private val mTipSpace: Float = UIHelper.mapDPToPixel(35, this.context)
    /**
     * Height of the tip rectangle, which is drawn at the top of the mTipSpace band above the
     * dragged thumb.
     */
    private val mTipRectHeight: Float = UIHelper.mapDPToPixel(25, this.context)
    /**
     * onDraw draws mTotalCircles / 2 = 8 pairs, so 16 circles; both circles at i = 0 sit on the
     * center.
     */
    private val mTotalCircles: Int = 17
    /**
     * Thumb height in pixels, used by the value mapping, drag clamping and thumb-center
     * computation.
     */
    private val mThumbHeight: Int = UIHelper.mapDPToPixel(40, this.context).toInt()


    /**
     * Optional receiver of down, move and up callbacks; when null, touches still move thumbs but
     * nothing is reported.
     */
    private var listener: OnDoubleThumbActionInterface? = null
    //Paints needed for drawing on canvas
    private lateinit var mUpperThumbPaint: Paint // needed for drawing cool on canvas
    private lateinit var mLowerThumbPaint: Paint // needed for drawing heat on canvas
    private lateinit var mGrayPaint: Paint // needed for drawing gray on canvas
    private lateinit var mTouchTipPaint: Paint
    private lateinit var mTouchTipTextPaint: Paint

    //Values to be used for drawing on canvas and interactions
    private var mUpperThumbValue: Float = 0.toFloat()
    /**
     * Values from the setters or XML; onMeasure re-applies them to margins. The public getters
     * read the thumb margins instead of these fields.
     */
    private var mLowerThumbValue: Float = 0.toFloat()
    private var mMinValue: Float = 0.toFloat()
    private var mMaxValue: Float = 0.toFloat()
    /**
     * Stays 0 until the first onMeasure; mappings computed before then use a zero height.
     */
    private var mMeasuredHeight: Int = 0
    private var _xDelta: Int = 0
    /**
     * Offset between the raw touch Y and the thumb's top margin at ACTION_DOWN, so the thumb keeps
     * its grab point while dragging.
     */
    private var _yDelta: Int = 0
    /**
     * onDraw reads this to choose which thumb's margin and string the tip uses.
     */
    private var mDrawTouchTip: Int = 0 //0: None. 1: Upper thumb (cool). 2: Lower thumb (heat)
    private var mUpperThumbString: String = ""
    private var mLowerThumbString: String = ""
    private var mShowUpperThumb: Boolean = false
    private var mShowLowerThumb: Boolean = false

    //Views that will overlap and leverage Android touch gesture
    private val mThumbBottom: View
    private val mThumbTop: View
    private val mUpperThumbTextView: TextView
    private val mLowerThumbTextView: TextView

    /**
     * Besides the mapping, onDraw reads this in its circle computation.
     */
    val minValue: Float
        get() = mMinValue

    /**
     * Only the mapping range changes; thumb margins stay put, so getUpperThumbValue and
     * getLowerThumbValue may return different values afterwards.
     */
    fun setMinValue(minValue: Int) {
            this.mMinValue = minValue.toFloat()
            invalidate()
            requestLayout()
        }

    val maxValue: Float
        get() = mMaxValue

    fun setMaxValue(maxValue: Int) {
            this.mMaxValue = maxValue.toFloat()
            invalidate()
            requestLayout()
        }

    /**
     * Alpha is reset as well as visibility; onDraw and the tip-obscuring check only treat a
     * VISIBLE thumb as present.
     */
    fun setShowUpperThumb(show: Boolean) {
        mShowUpperThumb = show
        if (mShowUpperThumb) {
            mThumbTop.visibility = View.VISIBLE
            mThumbTop.alpha = 1.0f
        } else {
            mThumbTop.visibility = View.GONE
            mThumbTop.alpha = 0.0f
        }
    }

    fun setShowLowerThumb(show: Boolean) {
        mShowLowerThumb = show
        if (mShowLowerThumb) {
            mThumbBottom.visibility = View.VISIBLE
        } else {
            mThumbBottom.visibility = View.GONE
        }
    }

    /**
     * Derived from the current top margin, so it reflects drags and may differ from the stored
     * value by the truncation in mapDegreeToSliderYPosition.
     */
    fun getUpperThumbValue(): Float = getThumbValue(mThumbTop)
    /**
     * Stores the value for re-application in onMeasure and moves the thumb to the mapped margin
     * now.
     */
    fun setUpperThumbValue(upperThumbValue: Float) {
            mUpperThumbValue = upperThumbValue
            setThumbValue(mThumbTop, upperThumbValue)
        }

    fun getLowerThumbValue(): Float = getThumbValue(mThumbBottom)
    fun setLowerThumbValue(lowerThumbValue: Float) {
            mLowerThumbValue = lowerThumbValue
            setThumbValue(mThumbBottom, lowerThumbValue)
        }

    /**
     * The string is shown in the thumb's own TextView and in the tip that onDraw draws while this
     * thumb is held.
     */
    fun setUpperThumbString(thumbTempString: String) {
        mUpperThumbString = thumbTempString
        mUpperThumbTextView.text = mUpperThumbString
    }

    fun setLowerThumbString(thumbTempString: String) {
        mLowerThumbString = thumbTempString
        mLowerThumbTextView.text = mLowerThumbString
    }

    /**
     * The layout must be inflated before the lookups below, and paints must exist before
     * loadAttributesFromXML, whose setters invalidate the view.
     */
    init {
        View.inflate(context, R.layout.custom_vertical_seekbar_2thumbs, this)
        mThumbBottom = findViewById(R.id.lower_thumb)
        mThumbTop = findViewById(R.id.upper_thumb)
        mUpperThumbTextView = mThumbTop.findViewById<View>(R.id.temp_text_view) as TextView
        mLowerThumbTextView = mThumbBottom.findViewById<View>(R.id.temp_text_view) as TextView

        // Set image to the two thumbs
        val upper_thumb_image_view = mThumbTop.findViewById<View>(R.id.thumb_image_view) as ImageView
        upper_thumb_image_view.setImageResource(R.drawable.setpoint_cool)

        val lower_thumb_image_view = mThumbBottom.findViewById<View>(R.id.thumb_image_view) as ImageView
        lower_thumb_image_view.setImageResource(R.drawable.setpoint_heat_copy)

        // set color for the text view
        mUpperThumbTextView.setTextColor(ContextCompat.getColor(this.context, R.color.thermostat_mode_cool))
        mLowerThumbTextView.setTextColor(ContextCompat.getColor(this.context, R.color.thermostat_mode_heat))

        // One listener instance serves both thumbs and tells them apart by comparing the touched
        // view with mThumbTop.
        val touchlistener = makeThumbOnTouchListener()
        mThumbTop.setOnTouchListener(touchlistener)
        mThumbBottom.setOnTouchListener(touchlistener)

        //set up the paints and load the attributes
        setupPaints()
        loadAttributesFromXML(attrs)
    }

    fun setThumbTextSize(size: Float) {
        mLowerThumbTextView.textSize = size
        mUpperThumbTextView.textSize = size
    }

    fun setOnThumbActionListener(listener: OnDoubleThumbActionInterface) {
        this.listener = listener
    }


    /**
     * Every child is placed at the origin at its measured size; the thumbs' vertical offsets come
     * from their top margins, not from here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = childCount
        for (i in 0..count - 1) {
            val child = getChildAt(i)
            val childHeight = child.measuredHeight
            val childWidth = child.measuredWidth
            child.layout(0, 0, childWidth, childHeight)
        }
    }

    /**
     * Initialize paints needed to draw on Canvas
     */
    private fun setupPaints() {
        mUpperThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mUpperThumbPaint!!.color = ContextCompat.getColor(context, R.color.thermostat_mode_cool)

        mLowerThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mLowerThumbPaint!!.color = ContextCompat.getColor(context, R.color.thermostat_mode_heat)

        mGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGrayPaint!!.color = ContextCompat.getColor(context, R.color.radiator_slider_background)


        mTouchTipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipPaint.setColor(ContextCompat.getColor(context, R.color.touch_tip_background_color))

        mTouchTipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipTextPaint.setColor(ContextCompat.getColor(context, R.color.touch_tip_text_color))
        mTouchTipTextPaint!!.textSize = UIHelper.mapSPToPixel(16, context)
    }


    /**
     * Reassigning layoutParams, followed by requestLayout, makes the new margin take effect.
     */
    private fun setThumbValue(thumb: View, value: Float) {
        val topMargin = mapDegreeToSliderYPosition(value)
        val lp = thumb.layoutParams as FrameLayout.LayoutParams
        lp.topMargin = topMargin
        thumb.layoutParams = lp
        invalidate()
        requestLayout()
    }


    private fun getThumbValue(thumb: View): Float {
        return mapSliderYPositionToDegree(getTopMargin(thumb))
    }

    /**
     * Load params from xml
     * @param attrs
     */
    private fun loadAttributesFromXML(attrs: AttributeSet) {
        // Attributes are read by index, so their order in the styleable decides which field each
        // fills; defaults are 0, 100, 0 and 100.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.VerticalSeekbar_2Thumbs, 0, 0)
        try {
            mUpperThumbValue = a.getFloat(0, 0f)
            mLowerThumbValue = a.getFloat(1, 100f)
            mMinValue = a.getFloat(2, 0f)
            mMaxValue = a.getFloat(3, 100f)
        } catch (e: Exception) {
            // After a failure, fields read before it keep their new values and the rest keep their
            // previous values.
            Helper.logExecptionStackTrace(e)
            LogUtils.e("sample.app", e.message!!)
        } finally {
            // Recycled in finally, so the TypedArray is released even after an exception.
            a.recycle()
        }
        // Runs before the view is measured, so these margins come from a zero height; onMeasure
        // applies the values again.
        setUpperThumbValue(mUpperThumbValue)
        setLowerThumbValue(mLowerThumbValue)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Repositioning happens only on the first non-zero height. The height is stored first
        // because the mapping reads it. setTopMargin only changes the params, and measureChildren
        // below runs in the same pass.
        if (mMeasuredHeight == 0 && height > 0) {
            mMeasuredHeight = height
            setTopMargin(mThumbTop, mapDegreeToSliderYPosition(mUpperThumbValue))
            setTopMargin(mThumbBottom, mapDegreeToSliderYPosition(mLowerThumbValue))
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Overwritten on every pass, so the mappings and drag clamping use the latest height.
        mMeasuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, mMeasuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Calculate number of circles needed to show based on min, max value
        val extraCircles = ((maxValue - minValue) / 100 + 1).toInt()

        // Calculate occupied height after excluding the top tip space
        val occupiedHeight = height - mTipSpace

        // Calculate each circle height (Including the top and the bottom part of the circle)
        val circleUsedHeight = occupiedHeight / mTotalCircles

        // Constants used for presenting radius of a circle
        val maxWidthPercentage = 0.3f
        val minWidthPercentage = 0.1f

        // Calculate max and min radius of the circle as well as the reduction of the radius between each circle
        val maxRadius = width * maxWidthPercentage / 2.0f
        val minRadius = width * minWidthPercentage / 2.0f
        // Example: width 100 px gives maxRadius 15 and minRadius 5; 10 / 8 = 1.25, so the
        // outermost pair (i = 7) has radius 6.25.
        val radiusReduction = (maxRadius - minRadius) / (mTotalCircles / 2)

        // Get the Y values of the centers of the two thumbs
        val upperThumbCenter = this.getThumbCenter(mThumbTop)
        val lowerThumbCenter = this.getThumbCenter(mThumbBottom)

        // Each step draws one circle above and one below the center (occupiedHeight / 2 +
        // mTipSpace), moving outward by one slot with a shrinking radius.
        for (i in 0..mTotalCircles / 2 - 1) {
            val cY1 = occupiedHeight / 2 - i * circleUsedHeight + mTipSpace
            val cY2 = occupiedHeight / 2 + i * circleUsedHeight + mTipSpace

            // The lower-thumb test runs first, so if the thumbs cross, a circle that passes both
            // tests gets the lower paint.
            var color1 = mGrayPaint
            if (cY1 > lowerThumbCenter && mThumbBottom.visibility == View.VISIBLE) {
                color1 = this.mLowerThumbPaint
            } else if (cY1 < upperThumbCenter && mThumbTop.visibility == View.VISIBLE) {
                color1 = this.mUpperThumbPaint
            }

            var color2 = mGrayPaint
            if (cY2 > lowerThumbCenter && mThumbBottom.visibility == View.VISIBLE) {
                color2 = this.mLowerThumbPaint
            } else if (cY2 < upperThumbCenter && mThumbTop.visibility == View.VISIBLE) {
                color2 = this.mUpperThumbPaint
            }

            val r = maxRadius - i * radiusReduction
            canvas.drawCircle(width / 2.0f, cY1, r, color1!!)
            canvas.drawCircle(width / 2.0f, cY2, r, color2!!)

        }

        // Draw the tip to display what current values the user is changing
        if (mDrawTouchTip != 0) {
            var top = getTopMargin(mThumbTop).toFloat()
            var touchTipString = mUpperThumbString
            if (mDrawTouchTip == 2) {
                top = getTopMargin(mThumbBottom).toFloat()
                touchTipString = mLowerThumbString
            }
            top -= mTipSpace
            canvas.drawRect(0.0f, top, width.toFloat(), top + mTipRectHeight, mTouchTipPaint!!)
            val bounds = Rect()
            mTouchTipTextPaint!!.getTextBounds(touchTipString, 0, touchTipString.length, bounds)
            val textWidth = bounds.width().toFloat()
            val textHeight = bounds.height().toFloat()
            val textX = width.toFloat() / 2.0f - textWidth / 2.0f
            val textY = mTipRectHeight / 2.0f + top + textHeight / 2.0f
            canvas.drawText(touchTipString, textX, textY, mTouchTipTextPaint!!)
        }
    }

    private fun getTopMargin(thumb: View): Int {
        val layoutParams = thumb.layoutParams as FrameLayout.LayoutParams
        return layoutParams.topMargin
    }

    /**
     * Only the params object is changed; the caller is responsible for a layout pass.
     */
    private fun setTopMargin(thumb: View, value: Int) {
        val layoutParams = thumb.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = value
    }

    private fun getThumbCenter(thumb: View): Float {
        // mThumbHeight / 2 is integer division, done before the float addition.
        return getTopMargin(thumb).toFloat() + mThumbHeight / 2
    }

    /**
     * Map y position of the Thumb view on the Layout to Degree.
     * It will determine the value of thumb based on the view's position
     * @param y
     * @return
     */
    private fun mapSliderYPositionToDegree(y: Int): Float {
        //if thumb top margin increase -> Y Position will increase, Degree will decrease
        //we want the smallest Y Position to map to the largest Degree
        val largestY = (mMeasuredHeight - mThumbHeight).toFloat()
        val smallestY = mTipSpace

        val largestDegree = mMaxValue
        val smallestDegree = mMinValue
        val valueRange = largestDegree - smallestDegree
        val yRange = largestY - smallestY
        val deltaY = (y - smallestY).toFloat()

        return largestDegree - deltaY * valueRange / yRange
    }

    /**
     * Mapping the Degree value to the slider's y position
     * @param degree
     * @return
     */
    private fun mapDegreeToSliderYPosition(degree: Float): Int {
        //if thumb top margin increase -> Y Position will increase, Degree will decrease
        //we want the smallest Y Position to map to the largest Degree
        val largestY = (mMeasuredHeight - mThumbHeight).toFloat()
        val smallestY = mTipSpace

        val largestDegree = mMaxValue
        val smallestDegree = mMinValue
        val valueRange = largestDegree - smallestDegree
        val yRange = largestY - smallestY
        val deltaDegree = largestDegree - degree

        return (yRange * deltaDegree / valueRange + smallestY).toInt()
    }

    private fun makeThumbOnTouchListener(): View.OnTouchListener {
        return object : View.OnTouchListener {
            /**
             * True while the upper thumb is faded. This listener instance is shared, so one flag
             * covers both thumbs.
             */
            var tipObscured = false
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Raw screen coordinates stay consistent while the thumb moves, which keeps
                // _yDelta valid.
                val X = event.rawX.toInt()
                val Y = event.rawY.toInt()
                val thumbIndex = if (view == mThumbTop) 0 else 1
                val parentLayout = parent
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        // Keeps ancestors from taking the gesture during the drag; released again
                        // on ACTION_UP.
                        parentLayout.requestDisallowInterceptTouchEvent(true)
                        val lParams = view.layoutParams as FrameLayout.LayoutParams
                        _yDelta = Y - lParams.topMargin

                        if (view == mThumbTop) {  //Only draw touch tip when needed
                            mDrawTouchTip = 1
                        } else {
                            mDrawTouchTip = 2

                            // When the lower thumb is pressed, its tip may cover the upper thumb,
                            // so the upper thumb is faded if needed.
                            val thumbTopMarginTop = lParams.topMargin.toFloat()
                            hideTopThumbIfTipObscured(thumbTopMarginTop)
                        }

                        if (listener != null) {
                            // Index 0 means the upper thumb and 1 the lower; the value is derived
                            // from the current margin.
                            listener!!.OnThumbDown(thumbIndex, this@VerticalSeekbar_2Thumbs.getThumbValue(view))
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        parentLayout.requestDisallowInterceptTouchEvent(false)
                        // Clearing this stops onDraw from drawing the tip, and the upper thumb is
                        // restored if it was faded.
                        mDrawTouchTip = 0

                        if (tipObscured) {
                            restoreTopThumbAlpha()
                        }

                        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                        if (listener != null) {
                            listener!!.OnThumbUp(thumbIndex, this@VerticalSeekbar_2Thumbs.getThumbValue(view))
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val layoutParams1 = view.layoutParams as FrameLayout.LayoutParams
                        // The new margin keeps the grab offset taken at ACTION_DOWN.
                        layoutParams1.topMargin = Y - _yDelta
                        // Both thumbs are clamped to [mTipSpace, mMeasuredHeight - mThumbHeight],
                        // the mapping's endpoints, so reported values stay within about min..max.
                        // The thumbs are not clamped against each other.
                        if (view == mThumbTop) {
                            //Leave space above the thumb for the touch tip
                            if (layoutParams1.topMargin < mTipSpace.toInt()) {
                                layoutParams1.topMargin = mTipSpace.toInt()
                            }

                            // avoid the thumb being out of bottom bound
                            if (layoutParams1.topMargin + mThumbHeight > mMeasuredHeight) {
                                layoutParams1.topMargin = mMeasuredHeight - mThumbHeight
                            }
                        } else if (view == mThumbBottom) {
                            if (layoutParams1.topMargin < mTipSpace.toInt()) {
                                layoutParams1.topMargin = mTipSpace.toInt()
                            }

                            // avoid the thumb being out of bottom bound
                            if (layoutParams1.topMargin + mThumbHeight > mMeasuredHeight) {
                                layoutParams1.topMargin = mMeasuredHeight - mThumbHeight
                            }

                            // Re-checked on every move, so the upper thumb fades or recovers as
                            // the lower thumb's tip approaches or leaves it.
                            hideTopThumbIfTipObscured(layoutParams1.topMargin.toFloat())
                        }

                        // Reassigning the params makes the moved margin take effect in layout.
                        view.layoutParams = layoutParams1

                        if (listener != null) {
                            listener!!.OnThumbMove(thumbIndex, this@VerticalSeekbar_2Thumbs.getThumbValue(view))
                        }
                    }
                }
                // Invalidated on every event so the circle colors and tip follow the drag.
                invalidate()
                return true
            }

            /**
             * The tip's top is the lower thumb's margin minus mTipSpace. Example: upper margin 100
             * and thumb 40 put its bottom at 140; a lower margin of 170 gives a tip top of 135 ≤
             * 140, so the upper thumb fades to 0.1 alpha.
             */
            private fun hideTopThumbIfTipObscured(thumbTopMarginTop: Float) {
                if (mThumbTop.visibility == View.VISIBLE) {
                    val tipRectTop = thumbTopMarginTop - mTipSpace
                    if (tipRectTop <= getTopMargin(mThumbTop) + mThumbHeight && !tipObscured) {
                        tipObscured = true
                        val anim = AlphaAnimation(1.0f, 0.1f)
                        anim.duration = 200
                        anim.startOffset = 0
                        // fillAfter holds the faded alpha after the 200 ms animation ends.
                        anim.fillAfter = true

                        mThumbTop.startAnimation(anim)
                    } else if (tipRectTop > getTopMargin(mThumbTop) + mThumbHeight && tipObscured) {
                        restoreTopThumbAlpha()
                    }
                }
            }

            /**
             * Clears the flag first, so a later overlap can fade the thumb again.
             */
            private fun restoreTopThumbAlpha() {
                tipObscured = false
                val anim = AlphaAnimation(0.1f, 1.0f)
                anim.duration = 200
                anim.startOffset = 0
                anim.fillAfter = true

                mThumbTop.startAnimation(anim)
            }
        }
    }

    /**
     * Define the interface called every time there is an event on the View
     * using Android gesture mechanism
     *
     */
    interface OnDoubleThumbActionInterface {
        /**
         * Every callback receives 0 for the upper thumb or 1 for the lower, plus the value mapped
         * from that thumb's current margin.
         */
        fun OnThumbUp(thumbIndex: Int, thumbValue: Float)
        fun OnThumbMove(thumbIndex: Int, thumbValue: Float)
        fun OnThumbDown(thumbIndex: Int, thumbValue: Float)
    }
}
