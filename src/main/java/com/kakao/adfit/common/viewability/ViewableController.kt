/*
 * Forwards a lifecycle's ON_RESUME and ON_PAUSE events to two callbacks once added as its
 * observer; release removes it from the lifecycle passed in at construction, after which neither
 * callback runs again.
 */
package com.kakao.adfit.common.viewability

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Observes a lifecycle for [LifecycleBinder.observe] until [release] is called.
 */
internal class ViewableController(
    private val lifecycle: Lifecycle,
    private val onResume: () -> Unit,
    private val onPause: () -> Unit
) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        onResume.invoke()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        onPause.invoke()
    }

    fun release() {
        lifecycle.removeObserver(this)
    }

}
