/*
 * Polls on the main thread whether a view is viewable and passes the result to every subscriber.
 * Viewable means its window has focus and it passes the visibility check with the configured size,
 * ratio and overlay limits. The first subscriber triggers a posted bind to the lifecycle, which
 * receives updateViewable and stopAll as its two callbacks. updateViewable then reschedules itself
 * every checkIntervalMs while subscribers remain. Disposing the last subscriber releases that
 * binding and cancels all pending work.
 */
package com.kakao.adfit.common.viewability

import android.arch.lifecycle.Lifecycle
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

internal class LifecycleViewableObserver(
    private val lifecycle: Lifecycle,
    private val targetView: View,
    private val minWidth: Int = 0,
    private val minHeight: Int = 0,
    private val minRatio: Float = DEFAULT_MIN_RATIO,
    private val overlayMaxAlpha: Float = ViewableTracker.getAlphaLayerRatio(targetView.context),
    private val checkIntervalMs: Long = DEFAULT_CHECK_INTERVAL_MS
) {

    private val observers = CopyOnWriteArrayList<Subscription>()
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var controller: ViewableController? = null

    fun subscribe(onNext: (Boolean) -> Unit): Disposable {
        val subscription = Subscription(this, onNext)
        register(subscription)
        return subscription
    }

    private fun register(subscription: Subscription) {
        if (observers.isEmpty()) {
            // Bind to the lifecycle once the first subscriber arrives
            handler.post {
                // Checked again because every subscriber may have disposed before this post runs.
                if (observers.isNotEmpty()) {
                    controller = LifecycleBinder.observe(lifecycle, { updateViewable() }, { stopAll() })
                }
            }
        }

        observers.add(subscription)
    }

    private fun unregister(subscription: Subscription) {
        if (observers.isNotEmpty()) {
            observers.remove(subscription)
            if (observers.isEmpty()) {
                controller?.release()
                stopAll()
            }
        }
    }

    private fun updateViewable() {
        val viewable = isViewable()
        // Sent on every tick, not only on change, so subscribers receive repeated values.
        observers.forEach { it.notifyViewable(viewable) }

        if (observers.isNotEmpty()) {
            // Each call makes a new function reference, so this repost can only be cancelled by
            // clearing the whole queue, as stopAll does.
            handler.postDelayed(::updateViewable, checkIntervalMs)
        }
    }

    private fun stopAll() {
        // Subscribers are told false before polling stops.
        observers.forEach { it.notifyViewable(false) }

        // A null token clears every callback and message on this handler, including a bind that is
        // still pending.
        handler.removeCallbacksAndMessages(null)
    }

    private fun isVisibleEnough(): Boolean {
        return VisibilityChecker.isVisible(targetView, minWidth, minHeight, minRatio, overlayMaxAlpha)
    }

    private fun isViewable(): Boolean {
        return when {
            !targetView.hasWindowFocus() -> false
            !isVisibleEnough() -> false
            else -> true
        }
    }

    private class Subscription(
        private val parent: LifecycleViewableObserver,
        private val downStream: (Boolean) -> Unit
    ) : Disposable {

        private var disposed: Boolean = false

        override fun isDisposed(): Boolean {
            return disposed
        }

        override fun dispose() {
            if (!disposed) {
                disposed = true
                parent.unregister(this)
            }
        }

        fun notifyViewable(viewable: Boolean) {
            if (!disposed) {
                downStream.invoke(viewable)
            }
        }

    }

    companion object {
        private const val DEFAULT_MIN_RATIO = 0.5f
        private const val DEFAULT_CHECK_INTERVAL_MS = 500L
    }

}
