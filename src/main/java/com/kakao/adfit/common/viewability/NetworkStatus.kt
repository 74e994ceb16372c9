package com.kakao.adfit.common.viewability

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkStatus {

    /**
     * True when the active network is connected; false when there is none or it is not connected.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

}
