/*
 * Draws a yellow-outlined region box with a filled label tab and corner brackets, and lets the
 * user drag it or stretch it from any corner inside a parent area. The box is mDetectedRect, whose
 * left and top stay at 0, so its right and bottom are its width and height. onMeasure sizes the
 * view to the box, while the view's place comes from FrameLayout margins, so the parent must be a
 * FrameLayout. The size limits are derived lazily from the parent width, so setParentBorder must
 * run before they are first read. Touch handling, setSize and setPosition change the box or the
 * margins, then clamp them with setSize's limits and checkBorderLimit.
 */
package com.garlenex.fourSecure.camTab.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

class MotionDetectedRect @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Side of the square hit area inside each corner; a press there starts a resize instead of a
     * move.
     */
    private val mTouchSpace = dpToPx(27f)
    /**
     * Size of the filled label tab centred on the box's top edge; see setRegionTextBlockRect.
     */
    private val mTextBlockWidth = dpToPx(45f)
    private val mTextBlockHeight = dpToPx(15f)
    /**
     * Inset of each corner bracket from the box edge, and the length of each bracket arm.
     */
    private val mLineSpace = dpToPx(4f)
    private val mLineLength = dpToPx(10f)

    /**
     * Left and top are never changed, so right and bottom carry the width and height in px,
     * starting at 100 by 100.
     */
    private val mDetectedRect = RectF(0f, 0f, 100f, 100f)
    private val mTextBlockRect = RectF(0f, 0f, 0f, 0f)

    private val mDetectedRectPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#f8e71c")
        strokeWidth = dpToPx(2f)
    }
    private val mTextBlockRectPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#f8e71c")
    }
    private val mTextPaint = Paint().apply {
        color = Color.parseColor("#1d1d1d")
        textSize = spToPx(9f)
        typeface = Typeface.create("default", Typeface.BOLD)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private val mLinePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#f8e71c")
        strokeWidth = dpToPx(2f)
    }

    private var mText = "Region 1"
    private var mHorizontalMaximum: Int = 0
    private var mVerticalMaximum: Int = 0

    /**
     * Each limit is computed once, on first access, from whatever mHorizontalMaximum holds then.
     * With a parent width of 1280, the minimum side is 200 and the maximum width is 1280. If they
     * are read while the width is still 0, all three stay 0.
     */
    private val mMinSize by lazy { 100 * (mHorizontalMaximum / 640f) }
    private val mMaxWidth by lazy { 640 * (mHorizontalMaximum / 640f) }
    private val mMaxHeight by lazy { 360 * (mHorizontalMaximum / 360f) }
    /**
     * Pixel height of the label's glyph bounds, measured once from the text held at the first
     * draw; it places the baseline just under the top edge.
     */
    private val mTextHeight by lazy {
        Rect().let {
            mTextPaint.getTextBounds(mText, 0, mText.length, it)
            it.bottom - it.top
        }
    }
    /**
     * Which corner the current press grabbed; the four hit tests set it as a side effect.
     */
    private val POINT_BOTTOM_RIGHT = 1
    private val POINT_BOTTOM_LEFT = 2
    private val POINT_TOP_RIGHT = 3
    private val POINT_TOP_LEFT = 4

    private var mEventPoint = POINT_BOTTOM_RIGHT
    /**
     * isScale is true from a corner press until ACTION_UP. oldX and oldY hold the last raw touch
     * point during a resize. dx and dy hold the per-move delta when resizing, but the
     * touch-to-margin offset when dragging.
     */
    private var isScale = false
    private var oldX = 0
    private var oldY = 0
    private var dx = 0
    private var dy = 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Drawing order matters: the outline first, then the filled tab over it, then the label on
        // the tab, then eight bracket strokes. drawLines reads four floats per segment.
        canvas?.drawRect(mDetectedRect, mDetectedRectPaint)
        canvas?.drawRect(mTextBlockRect, mTextBlockRectPaint)
        // With centre alignment, x is the box's centre. The baseline sits one stroke width plus
        // the text height below the top edge, so the label lands inside the tab.
        canvas?.drawText(mText, mDetectedRect.centerX(), mDetectedRect.top + mDetectedRectPaint.strokeWidth + mTextHeight, mTextPaint)

        // Top left, horizontal.
        canvas?.drawLines(floatArrayOf(mDetectedRect.left + mLineSpace, mDetectedRect.top + mLineSpace, mDetectedRect.left + mLineSpace + mLineLength, mDetectedRect.top + mLineSpace,
                // Top left, vertical.
                mDetectedRect.left + mLineSpace, mDetectedRect.top + mLineSpace, mDetectedRect.left + mLineSpace, mDetectedRect.top + mLineSpace + mLineLength,
                // Bottom left, horizontal.
                mDetectedRect.left + mLineSpace, mDetectedRect.bottom - mLineSpace, mDetectedRect.left + mLineSpace + mLineLength, mDetectedRect.bottom - mLineSpace,
                // Bottom left, vertical.
                mDetectedRect.left + mLineSpace, mDetectedRect.bottom - mLineSpace, mDetectedRect.left + mLineSpace, mDetectedRect.bottom - mLineSpace - mLineLength,
                // Top right, horizontal.
                mDetectedRect.right - mLineSpace, mDetectedRect.top + mLineSpace, mDetectedRect.right - mLineSpace - mLineLength, mDetectedRect.top + mLineSpace,
                // Top right, vertical.
                mDetectedRect.right - mLineSpace, mDetectedRect.top + mLineSpace, mDetectedRect.right - mLineSpace, mDetectedRect.top + mLineSpace + mLineLength,
                // Bottom right, horizontal.
                mDetectedRect.right - mLineSpace, mDetectedRect.bottom - mLineSpace, mDetectedRect.right - mLineSpace - mLineLength, mDetectedRect.bottom - mLineSpace,
                // Bottom right, vertical.
                mDetectedRect.right - mLineSpace, mDetectedRect.bottom - mLineSpace, mDetectedRect.right - mLineSpace, mDetectedRect.bottom - mLineSpace - mLineLength), mLinePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measure specs are ignored and the box's size is used instead. Because left and top
        // are 0, this equals right and bottom, for example 100 by 100 at the start.
        val width = (mDetectedRect.right - mDetectedRect.left).toInt()
        val height = (mDetectedRect.bottom - mDetectedRect.top).toInt()
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The tab depends only on the box's top edge and centre, so it is re-placed only when the
        // layout bounds change.
        if (changed) {
            setRegionTextBlockRect()
        }
    }

    /**
     * Centres a mTextBlockWidth by mTextBlockHeight tab on the top edge. With the default 100 px
     * box and a 45 dp tab at density 2 (90 px), the tab spans x 5 to 95.
     */
    private fun setRegionTextBlockRect() {
        mTextBlockRect.left = mDetectedRect.centerX() - mTextBlockWidth / 2
        mTextBlockRect.top = mDetectedRect.top
        mTextBlockRect.right = mDetectedRect.centerX() + mTextBlockWidth / 2
        mTextBlockRect.bottom = mDetectedRect.top + mTextBlockHeight
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Raw coordinates are screen-based, matching getLocationOnScreen, so hit tests and drags
        // stay correct while the view moves under the finger.
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val mLocation = IntArray(2).also { getLocationOnScreen(it) }
                // The || chain stops at the first hit, and each test sets mEventPoint before
                // returning, so mEventPoint names the grabbed corner. The order checked is
                // bottom-right, bottom-left, top-right, top-left.
                if (isBottomRightPoint(x, y, mLocation) || isBottomLeftPoint(x, y, mLocation)
                        || isTopRightPoint(x, y, mLocation) || isTopLeftPoint(x, y, mLocation)) {
                    isScale = true
                    oldX = x
                    oldY = y
                } else {
                    // Drag start: store the finger's offset from the current margins. For example,
                    // raw x 300 with leftMargin 100 gives dx 200.
                    this.layoutParams.also {
                        it as FrameLayout.LayoutParams
                        dx = x - it.leftMargin
                        dy = y - it.topMargin
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isScale) { // Scale the view.
                    // Delta since the previous move event, because oldX and oldY are reset at the
                    // end of each move.
                    dx = x - oldX
                    dy = y - oldY

                    this.layoutParams.let {
                        it as FrameLayout.LayoutParams

                        // The right and bottom edges follow the finger directly. Growth is refused
                        // once the box already reaches the parent edge, and shrinking is allowed
                        // down to mMinSize.
                        if (mEventPoint == POINT_BOTTOM_RIGHT) {
                            // Bottom right.
                            if (dx < 0) {
                                setSize(mDetectedRect.right + dx, mDetectedRect.bottom)
                            } else if (dx > 0) {
                                if (!isRightBorderLimit(it)) {
                                    setSize(mDetectedRect.right + dx, mDetectedRect.bottom)
                                }
                            }
                            if (dy < 0) {
                                setSize(mDetectedRect.right, mDetectedRect.bottom + dy)
                            } else if (dy > 0) {
                                if (!isBottomBorderLimit(it)) {
                                    setSize(mDetectedRect.right, mDetectedRect.bottom + dy)
                                }
                            }
                        } else if (mEventPoint == POINT_BOTTOM_LEFT) {
                            // Bottom left.
                            if (dx < 0) {
                                // The left edge moves here. Dragging left by 5 widens the box by
                                // 5, and below, leftMargin falls by 5, so the right edge stays in
                                // place.
                                if (!isLeftBorderLimit(it)) {
                                    setSize(mDetectedRect.right + abs(dx), mDetectedRect.bottom)
                                }
                            } else if (dx > 0) {
                                setSize(mDetectedRect.right - dx, mDetectedRect.bottom)
                            }
                            if (dy < 0) {
                                setSize(mDetectedRect.right, mDetectedRect.bottom - abs(dy))
                            } else if (dy > 0) {
                                if (!isBottomBorderLimit(it)) {
                                    setSize(mDetectedRect.right, mDetectedRect.bottom + dy)
                                }
                            }

                            // The margin follows dx only while the width stays above mMinSize, so
                            // a box held at its minimum is not pushed sideways.
                            if (mDetectedRect.right > mMinSize) {
                                it.leftMargin += dx
                            }
                        } else if (mEventPoint == POINT_TOP_RIGHT) {
                            // Top right.
                            if (dx < 0) {
                                setSize(mDetectedRect.right + dx, mDetectedRect.bottom)
                            } else if (dx > 0) {
                                if (!isRightBorderLimit(it)) {
                                    setSize(mDetectedRect.right + dx, mDetectedRect.bottom)
                                }
                            }
                            if (dy < 0) {
                                // The top edge moves here. Dragging up grows the height, and
                                // topMargin below shifts by dy so the bottom edge stays in place.
                                if (!isTopBorderLimit(it)) {
                                    setSize(mDetectedRect.right, mDetectedRect.bottom + abs(dy))
                                }
                            } else if (dy > 0) {
                                setSize(mDetectedRect.right, mDetectedRect.bottom - dy)
                            }

                            if (mDetectedRect.bottom > mMinSize) {
                                it.topMargin += dy
                            }
                        } else if (mEventPoint == POINT_TOP_LEFT) {
                            // Top left.
                            if (dx < 0) {
                                if (!isLeftBorderLimit(it)) {
                                    setSize(mDetectedRect.right + abs(dx), mDetectedRect.bottom)
                                }
                            } else if (dx > 0) {
                                setSize(mDetectedRect.right - dx, mDetectedRect.bottom)
                            }
                            if (dy < 0) {
                                if (!isTopBorderLimit(it)) {
                                    setSize(mDetectedRect.right, mDetectedRect.bottom + abs(dy))
                                }
                            } else if (dy > 0) {
                                setSize(mDetectedRect.right, mDetectedRect.bottom - dy)
                            }

                            // The top-left corner moves both margins under the same minimum-size
                            // rule used by the single-edge corners.
                            if (mDetectedRect.right > mMinSize) {
                                it.leftMargin += dx
                            }
                            if (mDetectedRect.bottom > mMinSize) {
                                it.topMargin += dy
                            }
                        }

                        // Clamp the moved margins into the parent, then reassign layoutParams so
                        // the new margins are laid out.
                        checkBorderLimit(it)
                        layoutParams = it
                    }

                    oldX = x
                    oldY = y
                } else { // Modify the location.
                    this.layoutParams.let {
                        it as FrameLayout.LayoutParams
                        // The margin is the finger position minus the stored offset. Moving from
                        // raw x 300 to 350 with offset 200 sets leftMargin to 150.
                        it.leftMargin = x - dx
                        it.topMargin = y - dy

                        checkBorderLimit(it)
                        layoutParams = it
                    }
                }
            }
            // Only the resize flag is cleared; dx and dy are overwritten on the next press.
            MotionEvent.ACTION_UP -> isScale = false
            else -> { }
        }
        // Consuming every event keeps the gesture's MOVE and UP events coming to this view.
        return true
    }

    /**
     * The hit area is a mTouchSpace square just inside the corner, in screen coordinates.
     * mEventPoint is set whether or not the press hits.
     */
    private fun isTopRightPoint(x: Int, y: Int, mLocation: IntArray): Boolean {
        val pointX = mLocation[0] + mDetectedRect.right
        val pointY = mLocation[1].toFloat()
        val pointRect = RectF(pointX - mTouchSpace, pointY, pointX, pointY + mTouchSpace)

        mEventPoint = POINT_TOP_RIGHT

        return pointRect.contains(x.toFloat(), y.toFloat())
    }

    private fun isBottomRightPoint(x: Int, y: Int, mLocation: IntArray): Boolean {
        val pointX = mLocation[0] + mDetectedRect.right
        val pointY = mLocation[1] + mDetectedRect.bottom
        val pointRect = RectF(pointX - mTouchSpace, pointY - mTouchSpace, pointX, pointY)

        mEventPoint = POINT_BOTTOM_RIGHT

        return pointRect.contains(x.toFloat(), y.toFloat())
    }

    private fun isTopLeftPoint(x: Int, y: Int, mLocation: IntArray): Boolean {
        val pointX = mLocation[0].toFloat()
        val pointY = mLocation[1].toFloat()
        val pointRect = RectF(pointX, pointY, pointX + mTouchSpace, pointY + mTouchSpace)

        mEventPoint = POINT_TOP_LEFT

        return pointRect.contains(x.toFloat(), y.toFloat())
    }

    private fun isBottomLeftPoint(x: Int, y: Int, mLocation: IntArray): Boolean {
        val pointX = mLocation[0].toFloat()
        val pointY = mLocation[1] + mDetectedRect.bottom
        val pointRect = RectF(pointX, pointY - mTouchSpace, pointX + mTouchSpace, pointY)

        mEventPoint = POINT_BOTTOM_LEFT

        return pointRect.contains(x.toFloat(), y.toFloat())
    }

    private fun isTopBorderLimit(it: FrameLayout.LayoutParams) = it.topMargin <= 0

    /**
     * The bottom edge in parent coordinates is topMargin plus the height, since bottom equals the
     * height here.
     */
    private fun isBottomBorderLimit(it: FrameLayout.LayoutParams) = it.topMargin + mDetectedRect.bottom.toInt() >= mVerticalMaximum

    private fun isLeftBorderLimit(it: FrameLayout.LayoutParams) = it.leftMargin <= 0

    private fun isRightBorderLimit(it: FrameLayout.LayoutParams): Boolean {
        return it.leftMargin + mDetectedRect.right.toInt() >= mHorizontalMaximum
    }

    /**
     * Left and top are checked first, so a margin at or below 0 becomes 0 without the far-edge
     * check. Example: parent width 640, width 200 and leftMargin 500 give 700 ≥ 640, so leftMargin
     * becomes 440.
     */
    private fun checkBorderLimit(it: FrameLayout.LayoutParams) {
        if (isLeftBorderLimit(it)) {
            it.leftMargin = 0
        } else if (isRightBorderLimit(it)) {
            it.leftMargin = mHorizontalMaximum - mDetectedRect.right.toInt()
        }
        if (isTopBorderLimit(it)) {
            it.topMargin = 0
        } else if (isBottomBorderLimit(it)) {
            it.topMargin = mVerticalMaximum - mDetectedRect.bottom.toInt()
        }

        invalidate()
    }

    /**
     * Converts dp and sp to px through the display metrics; scaledDensity also applies the user's
     * font scale.
     */
    private fun dpToPx(dp: Float) = dp * context.resources.displayMetrics.density

    private fun spToPx(sp: Float) = sp * context.resources.displayMetrics.scaledDensity

    /**
     * Sets the width and height in px, each clamped between mMinSize and mMaxWidth or mMaxHeight;
     * requestLayout then re-measures the view to the new box. With a parent width of 1280,
     * setSize(150, 300) gives 200 by 300.
     */
    fun setSize(width: Float, height: Float) {
        var w = width
        var h = height
        if (w < mMinSize) {
            w = mMinSize
        } else if (w > mMaxWidth) {
            w = mMaxWidth
        }
        mDetectedRect.right = w

        if (h < mMinSize) {
            h = mMinSize
        } else if (h > mMaxHeight) {
            h = mMaxHeight
        }
        mDetectedRect.bottom = h

        requestLayout()
    }

    /**
     * Places the box at margins x and y, then pulls it back inside the parent if it sticks out.
     */
    fun setPosition(x: Int, y: Int) {
        this.layoutParams.let {
            it as FrameLayout.LayoutParams
            it.leftMargin = x
            it.topMargin = y

            checkBorderLimit(it)

            layoutParams = it
        }
        invalidate()
    }

    /**
     * Sets the area the box is kept in. It must run before the lazy size limits are first read,
     * because they read the width only once.
     */
    fun setParentBorder(parentWidth: Int, parentHeight: Int) {
        mHorizontalMaximum = parentWidth
        mVerticalMaximum = parentHeight
    }

    /**
     * Empty text is ignored and the previous label is kept.
     */
    fun setText(text: String) {
        if (text.isNotEmpty()) {
            mText = text
        }
    }
}
