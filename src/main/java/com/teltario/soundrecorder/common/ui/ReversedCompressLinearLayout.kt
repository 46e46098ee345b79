/*
 * Lays out children in one row or column like a LinearLayout, but measures them from last to
 * first. When space runs short, the leading children shrink or collapse to zero while the trailing
 * ones keep their full size. onMeasure and onLayout each choose the vertical or horizontal path
 * from orientation. Measuring fixes every child's size, and layout then places the children first
 * to last from an offset set by gravityValue, which is read once from android:gravity at
 * construction. Both paths cast the params of each non-GONE child to MarginLayoutParams, which
 * checkLayoutParams requires.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max

class ReversedCompressLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Only the layout passes read this; the masks 7 and 112 (Gravity's horizontal and vertical
     * masks) split it, so CENTER becomes CENTER_HORIZONTAL plus CENTER_VERTICAL, and START or END
     * mask down to LEFT or RIGHT whatever the layout direction.
     */
    private var gravityValue: Int = Gravity.TOP or Gravity.LEFT

    init {
        val attrsArray = intArrayOf(android.R.attr.gravity)
        // Index 0 of the typed array is the single requested attribute; recycle must follow the
        // read so the array is returned to the pool.
        val typedArray = context.obtainStyledAttributes(attrs, attrsArray, 0, 0)
        gravityValue = typedArray.getInt(0, Gravity.TOP or Gravity.LEFT)
        typedArray.recycle()
    }

    /**
     * Neither path calls the LinearLayout measure logic, so layout_weight is never read.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (orientation == VERTICAL) {
            measureVertical(widthMeasureSpec, heightMeasureSpec)
        } else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec)
        }
    }

    // Children are measured from last to first, so the earlier children are the ones
    // compressed once the available space runs out.
    private fun measureVertical(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
        val heightUnbounded = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED

        // The budget starts as the height inside the padding and only ever decreases, clamped to 0
        // once a child overflows.
        var remainingHeight = totalHeight - paddingTop - paddingBottom
        var maxWidth = 0

        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue

            val layoutParams = child.layoutParams as MarginLayoutParams
            // While space is left, the child is offered the parent's whole spec rather than the
            // remainder; an oversized result is corrected by the remeasure below, and after the
            // budget is spent earlier children are forced to exactly 0.
            val childHeightSpec = if (remainingHeight > 0 || heightUnbounded) {
                heightMeasureSpec
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
            }

            measureChildWithMargins(
                child,
                widthMeasureSpec,
                0,
                childHeightSpec,
                0,
            )

            val childHeightWithMargins = child.measuredHeight +
                    layoutParams.topMargin +
                    layoutParams.bottomMargin

            // Example: 50 px left and a child wanting 120 with margins 5 and 5 is remeasured at
            // exactly 40, and the budget drops to 0, so every earlier child then gets height 0.
            if (heightUnbounded || remainingHeight >= childHeightWithMargins) {
                remainingHeight -= childHeightWithMargins
            } else {
                val childHeightSize = remainingHeight -
                        layoutParams.topMargin -
                        layoutParams.bottomMargin

                // If the margins alone use up the remainder, the child is given exactly 0 instead
                // of a negative size.
                if (childHeightSize > 0) {
                    // The width spec matches what measureChildWithMargins would build, with
                    // padding and horizontal margins taken out; only the height is pinned.
                    child.measure(
                        ViewGroup.getChildMeasureSpec(
                            widthMeasureSpec,
                            paddingLeft + paddingRight + layoutParams.leftMargin + layoutParams.rightMargin,
                            layoutParams.width,
                        ),
                        MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY),
                    )
                } else {
                    measureChildWithMargins(
                        child,
                        widthMeasureSpec,
                        0,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        0,
                    )
                }
                remainingHeight = 0
            }

            val childWidthWithMargins = child.measuredWidth +
                    layoutParams.leftMargin +
                    layoutParams.rightMargin
            // The widest child including its margins sets the content width for resolveSize.
            maxWidth = max(maxWidth, childWidthWithMargins)
        }

        // For wrap content, the height is the used part of the spec. With AT_MOST 400, padding 10
        // + 10 and children of 300, the remaining space ends at 80, giving 320, which includes the
        // padding. An unspecified height uses the same sum; an exact spec takes its size as it is.
        val measuredHeight = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            totalHeight - remainingHeight
        } else {
            totalHeight
        }

        // resolveSize keeps an EXACTLY width, caps the wish at an AT_MOST size, and uses it as is
        // when UNSPECIFIED.
        val finalWidth = resolveSize(maxWidth + paddingLeft + paddingRight, widthMeasureSpec)
        setMeasuredDimension(finalWidth, measuredHeight)
    }

    private fun measureHorizontal(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = MeasureSpec.getSize(widthMeasureSpec)

        // Unlike the vertical path, an UNSPECIFIED width is not handled apart, so its size is used
        // as the budget too.
        var remainingWidth = totalWidth - paddingLeft - paddingRight
        var maxHeight = 0

        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue

            val layoutParams = child.layoutParams as MarginLayoutParams
            val childWidthSpec = if (remainingWidth > 0) {
                widthMeasureSpec
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
            }

            measureChildWithMargins(
                child,
                childWidthSpec,
                0,
                heightMeasureSpec,
                0,
            )

            val childWidthWithMargins = child.measuredWidth +
                    layoutParams.leftMargin +
                    layoutParams.rightMargin

            // Example: remaining 60, child wanting 90 with margins 10 and 10 gets exactly 40 wide,
            // and all earlier children then get width 0.
            if (remainingWidth >= childWidthWithMargins) {
                remainingWidth -= childWidthWithMargins
            } else {
                val childWidthSize = remainingWidth -
                        layoutParams.leftMargin -
                        layoutParams.rightMargin

                if (childWidthSize > 0) {
                    child.measure(
                        MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY),
                        ViewGroup.getChildMeasureSpec(
                            heightMeasureSpec,
                            paddingTop + paddingBottom + layoutParams.topMargin + layoutParams.bottomMargin,
                            layoutParams.height,
                        ),
                    )
                } else {
                    measureChildWithMargins(
                        child,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        0,
                        heightMeasureSpec,
                        0,
                    )
                }
                remainingWidth = 0
            }

            val childHeightWithMargins = child.measuredHeight +
                    layoutParams.topMargin +
                    layoutParams.bottomMargin
            maxHeight = max(maxHeight, childHeightWithMargins)
        }

        // Only AT_MOST shrinks to the used width: AT_MOST 300 with no padding and children of 100
        // and 80 leaves 120, giving 180; EXACTLY and UNSPECIFIED take the spec size.
        val measuredWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            totalWidth - remainingWidth
        } else {
            totalWidth
        }

        val finalHeight = resolveSize(maxHeight + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, finalHeight)
    }

    /**
     * The bounds are in the parent's coordinates, so the layout paths use only right minus left
     * and bottom minus top, and place children relative to this view.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (orientation == VERTICAL) {
            layoutVertical(l, t, r, b)
        } else {
            layoutHorizontal(l, t, r, b)
        }
    }

    private fun layoutVertical(left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val hgravity = gravityValue and 7
        val vgravity = gravityValue and 112

        // The sum covers measured heights plus both margins of each non-GONE child, matching the
        // step used below to advance nextChildTop.
        var totalChildHeight = 0
        repeat(childCount) { i ->
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val layoutParams = child.layoutParams as MarginLayoutParams
                totalChildHeight += child.measuredHeight +
                        layoutParams.topMargin +
                        layoutParams.bottomMargin
            }
        }

        // Example: 500 tall, padding 20 top and bottom, children totalling 300: CENTER_VERTICAL
        // starts at 20 + 100 = 120, BOTTOM at 500 - 300 - 20 = 180.
        val childTop = when (vgravity) {
            Gravity.CENTER_VERTICAL -> paddingTop + (bottom - top - totalChildHeight) / 2
            Gravity.BOTTOM -> bottom - top - totalChildHeight - paddingBottom
            else -> paddingTop // Gravity.TOP or default
        }

        var nextChildTop = childTop
        repeat(childCount) { i ->
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val layoutParams = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight

                // Each child is aligned on its own across the column; for CENTER_HORIZONTAL a 400
                // wide view, a child of 100 and left margin 10 give 150 + 10 = 160.
                val childLeft = when (hgravity) {
                    Gravity.CENTER_HORIZONTAL -> (right - left - childWidth) / 2 +
                            layoutParams.leftMargin - layoutParams.rightMargin

                    Gravity.RIGHT -> right - left - childWidth -
                            paddingRight - layoutParams.rightMargin

                    else -> paddingLeft + layoutParams.leftMargin // Gravity.LEFT or default
                }

                val childTopWithMargin = nextChildTop + layoutParams.topMargin
                child.layout(
                    childLeft,
                    childTopWithMargin,
                    childLeft + childWidth,
                    childTopWithMargin + childHeight,
                )
                // Children stack in index order, so the first child, the one compressed first,
                // ends up at the top.
                nextChildTop += childHeight + layoutParams.topMargin + layoutParams.bottomMargin
            }
        }
    }

    private fun layoutHorizontal(left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val hgravity = gravityValue and 7
        val vgravity = gravityValue and 112

        // Summed like the vertical case, so the gravity offset spans the whole row including
        // margins.
        var totalChildWidth = 0
        repeat(childCount) { i ->
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val layoutParams = child.layoutParams as MarginLayoutParams
                totalChildWidth += child.measuredWidth +
                        layoutParams.leftMargin +
                        layoutParams.rightMargin
            }
        }

        // Example: 600 wide, padding 10 each side, children totalling 400: CENTER_HORIZONTAL
        // starts at 10 + 100 = 110, RIGHT at 600 - 400 - 10 = 190.
        val childLeft = when (hgravity) {
            Gravity.CENTER_HORIZONTAL -> paddingLeft + (right - left - totalChildWidth) / 2
            Gravity.RIGHT -> right - left - totalChildWidth - paddingRight
            else -> paddingLeft // Gravity.LEFT or default
        }

        var nextChildLeft = childLeft
        repeat(childCount) { i ->
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val layoutParams = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight

                // With CENTER_VERTICAL, 300 tall, a child of 100 and top margin 8: 100 + 8 = 108.
                val childTop = when (vgravity) {
                    Gravity.CENTER_VERTICAL -> (bottom - top - childHeight) / 2 +
                            layoutParams.topMargin - layoutParams.bottomMargin

                    Gravity.BOTTOM -> bottom - top - childHeight -
                            paddingBottom - layoutParams.bottomMargin

                    else -> paddingTop + layoutParams.topMargin // Gravity.TOP or default
                }

                val childLeftWithMargin = nextChildLeft + layoutParams.leftMargin
                child.layout(
                    childLeftWithMargin,
                    childTop,
                    childLeftWithMargin + childWidth,
                    childTop + childHeight,
                )
                // Placement runs left to right by index; layout direction is not read, so RTL does
                // not flip the row.
                nextChildLeft += childWidth + layoutParams.leftMargin + layoutParams.rightMargin
            }
        }
    }

    /**
     * Inflated children get LinearLayout.LayoutParams, which are MarginLayoutParams and so pass
     * checkLayoutParams.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * The casts in measuring and layout rely on this check; params failing it are converted
     * through the next generateLayoutParams before a child is added.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is MarginLayoutParams
    }

    /**
     * The result is a LinearLayout.LayoutParams, so any child added with plain params still
     * satisfies the MarginLayoutParams casts.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }
}
