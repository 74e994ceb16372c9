/*
 * Fires a one-time callback once a view has stayed viewable, meaning its window has focus and it
 * passes the visibility check, for an unbroken span of time. The Builder gathers the thresholds
 * and the callback. The constructor clamps the ratio and alpha into 0..1 and derives the polling
 * interval. start queues a check on the main looper. Each check either fires the callback and
 * stops rescheduling, or reposts itself after checkIntervalMs. stop drops the pending check and
 * resets the timer.
 */
package com.kakao.adfit.common.viewability

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

internal class ViewableTracker private constructor(builder: Builder) {

    private val targetView: View = builder.targetView
    /**
     * Negative durations become 0.
     */
    private val viewableDurationMs = maxOf(builder.viewableDurationMs, 0L)
    private val ratio = clampRatio(builder.ratio)
    private val minWidth = builder.minWidth
    private val minHeight = builder.minHeight
    private val maxAlpha = clampRatio(builder.maxAlpha)
    /**
     * Reading this throws if the builder never set onViewable, because that property is lateinit.
     */
    private val onViewable = builder.onViewable
    /**
     * Polls five times per duration but never faster than every 500 ms: the default 1000 ms gives
     * 200, raised to 500, while 5000 ms gives 1000.
     */
    private val checkIntervalMs = maxOf(viewableDurationMs / 5, MIN_CHECK_INTERVAL_MS)
    /**
     * Numbers instances in creation order for log messages, using a counter shared by all
     * trackers.
     */
    private val tag = "VC-${idCounter.incrementAndGet()}"

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_CHECK_VIEWABLE -> checkViewable()
            }
        }
    }

    /**
     * -1 means no visible span is being timed.
     */
    private var viewableStartMs: Long = -1L

    fun start() {
        Logger.debug("Start $tag")

        // Prevents a second polling loop when start is called while a check is already pending.
        if (!handler.hasMessages(MSG_CHECK_VIEWABLE)) {
            handler.sendEmptyMessage(MSG_CHECK_VIEWABLE)
        }
    }

    fun stop() {
        Logger.debug("Stop $tag")

        handler.removeMessages(MSG_CHECK_VIEWABLE)

        viewableStartMs = -1L
    }

    private fun checkViewable() {
        if (isViewableLongEnough()) {
            Logger.debug("$tag is viewable")

            // No further check is queued after this, so the callback fires once per start.
            onViewable.invoke()
        } else {
            handler.sendEmptyMessageDelayed(MSG_CHECK_VIEWABLE, checkIntervalMs)
        }
    }

    private fun isVisibleEnough(): Boolean {
        return VisibilityChecker.isVisible(
            targetView, minWidth, minHeight, ratio, maxAlpha
        )
    }

    private fun isViewableLongEnough(): Boolean {
        when {
            // Losing focus or visibility resets the timer, so the visible span must be unbroken.
            !targetView.hasWindowFocus() -> {
                viewableStartMs = -1L
            }
            !isVisibleEnough() -> {
                viewableStartMs = -1L
            }
            else -> {
                val now = SystemClock.elapsedRealtime()

                // The first visible check only starts the timer
                if (viewableStartMs <= 0L) {
                    viewableStartMs = now
                } else {
                    return now - viewableStartMs >= viewableDurationMs
                }
            }
        }

        return false
    }

    class Builder(internal val targetView: View) {
        var viewableDurationMs: Long = DEFAULT_VIEWABLE_DURATION_MS
        var ratio = DEFAULT_RATIO
        var minWidth = targetView.context.dpToPx(DEFAULT_MIN_WIDTH_DP)
        var minHeight = targetView.context.dpToPx(DEFAULT_MIN_HEIGHT_DP)
        var maxAlpha = getAlphaLayerRatio(targetView.context)
        lateinit var onViewable: () -> Unit

        fun withViewableDuration(value: Long): Builder {
            viewableDurationMs = value
            return this
        }

        fun withRatio(value: Float): Builder {
            ratio = value
            return this
        }

        fun withMinWidth(value: Int): Builder {
            minWidth = value
            return this
        }

        fun withMinHeight(value: Int): Builder {
            minHeight = value
            return this
        }

        fun withMaxAlpha(value: Float): Builder {
            maxAlpha = value
            return this
        }

        fun withOnViewable(onViewable: () -> Unit): Builder {
            this.onViewable = onViewable
            return this
        }

        fun build(): ViewableTracker {
            return ViewableTracker(
                builder = this
            )
        }
    }

    companion object {
        private const val MSG_CHECK_VIEWABLE = 0

        private const val DEFAULT_VIEWABLE_DURATION_MS = 1000L
        private const val DEFAULT_RATIO = 0.5f
        private const val DEFAULT_MIN_WIDTH_DP = 200
        private const val DEFAULT_MIN_HEIGHT_DP = 50

        private const val MIN_CHECK_INTERVAL_MS = 500L

        private const val ALPHA_LAYER_RATIO = 0.72f
        private const val ALPHA_LAYER_META_KEY = "com.kakao.adfit.alphalayer"

        private val idCounter = AtomicInteger()

        @JvmStatic
        internal fun getAlphaLayerRatio(context: Context): Float {
            val supportAlphaLayer = isAlphaLayerEnabled(context)
            return if (supportAlphaLayer) ALPHA_LAYER_RATIO else 0f
        }

        @Suppress("SameParameterValue")
        private fun Context.dpToPx(dp: Int): Int {
            val density = resources.displayMetrics.density
            // Truncates toward zero: 50 dp at density 1.5 gives 75 px, and 200 dp at 2.75 gives
            // 550.
            return (dp * density).toInt()
        }

        private fun clampRatio(value: Float): Float {
            return when {
                // NaN fails both tests and becomes 1, while -0.2 becomes 0 and 1.5 becomes 1.
                value >= 0f && value <= 1f -> value
                value <= 0f -> 0f
                else -> 1f
            }
        }

        private fun isAlphaLayerEnabled(context: Context): Boolean {
            if ("extern" == "inhouse") {
                try {
                    val packageName = context.packageName

                    val metaData = context.packageManager
                            .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                            .metaData

                    return metaData.getBoolean(
                            ALPHA_LAYER_META_KEY,
                            false
                    )
                } catch (e: Exception) {
                    Logger.debug("Failed to get a meta-data: $e", e)
                }
            }

            return false
        }
    }
}
