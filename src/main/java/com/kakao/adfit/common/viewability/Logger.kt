/*
 * Writes debug messages to the Android log under one fixed tag, with or without a throwable.
 */
package com.kakao.adfit.common.viewability

import android.util.Log

internal object Logger {

    private const val TAG = "Viewability"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun debug(message: String, throwable: Throwable) {
        Log.d(TAG, message, throwable)
    }

}
