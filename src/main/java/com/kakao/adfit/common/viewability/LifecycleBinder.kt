package com.kakao.adfit.common.viewability

import android.arch.lifecycle.Lifecycle

internal object LifecycleBinder {

    /**
     * Calls [onResume] on each ON_RESUME and [onPause] on each ON_PAUSE of [lifecycle]. A lifecycle
     * that is already resumed replays ON_RESUME to the new observer.
     */
    fun observe(lifecycle: Lifecycle, onResume: () -> Unit, onPause: () -> Unit): ViewableController {
        val controller = ViewableController(lifecycle, onResume, onPause)
        lifecycle.addObserver(controller)
        return controller
    }

}
