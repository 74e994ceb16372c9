package com.kakao.adfit.common.viewability

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

internal object VisibilityChecker {

    /**
     * True when [view] is shown (it and its ancestors are VISIBLE and it is attached to a window),
     * is at least [minWidth] x [minHeight] px, and at least [minRatio] of its area is on screen and
     * not covered. A later sibling of the view or of any of its ancestors covers it when it is
     * VISIBLE and its alpha is above [maxAlpha].
     */
    fun isVisible(view: View, minWidth: Int, minHeight: Int, minRatio: Float, maxAlpha: Float): Boolean {
        if (!view.isShown || view.width < minWidth || view.height < minHeight) {
            return false
        }
        val area = view.width.toLong() * view.height
        if (area <= 0L) {
            return false
        }

        val visibleRect = Rect()
        if (!view.getGlobalVisibleRect(visibleRect)) {
            visibleRect.setEmpty()
        }
        val seenArea = visibleRect.width().toLong() * visibleRect.height() -
                unionArea(coveringRects(view, visibleRect, maxAlpha))
        return seenArea.toFloat() / area >= minRatio
    }

    /**
     * The parts of [visibleRect] that the views drawn above [view] cover.
     */
    private fun coveringRects(view: View, visibleRect: Rect, maxAlpha: Float): List<Rect> {
        val rects = mutableListOf<Rect>()
        var child = view
        var parent = view.parent
        while (parent is ViewGroup) {
            for (index in parent.indexOfChild(child) + 1 until parent.childCount) {
                val sibling = parent.getChildAt(index)
                val rect = Rect()
                if (sibling.visibility == View.VISIBLE && sibling.alpha > maxAlpha &&
                        sibling.getGlobalVisibleRect(rect) && rect.intersect(visibleRect)) {
                    rects.add(rect)
                }
            }
            child = parent
            parent = parent.parent
        }
        return rects
    }

    /**
     * The area that [rects] cover together, a part covered by several of them counted once.
     */
    private fun unionArea(rects: List<Rect>): Long {
        val xs = rects.flatMap { listOf(it.left, it.right) }.distinct().sorted()
        val ys = rects.flatMap { listOf(it.top, it.bottom) }.distinct().sorted()
        var area = 0L
        for (i in 0 until xs.size - 1) {
            for (j in 0 until ys.size - 1) {
                if (rects.any { it.contains(xs[i], ys[j], xs[i + 1], ys[j + 1]) }) {
                    area += (xs[i + 1] - xs[i]).toLong() * (ys[j + 1] - ys[j])
                }
            }
        }
        return area
    }

}
