/*
 * Shares one connectivity broadcast receiver among any number of subscribers and tells each
 * whether the network is connected. The first subscription reads the current state and registers
 * the receiver on that subscriber's application context, and the last dispose unregisters it. Each
 * broadcast re-reads the state, stores it in the shared flag and passes it to every subscription.
 * A subscription forwards the value only if it differs from the one it last delivered.
 */
package com.kakao.adfit.common.viewability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList

internal object ConnectivityMonitor {

    /**
     * Copy-on-write, so the receiver can iterate while subscriptions are added or disposed.
     */
    private val observers = CopyOnWriteArrayList<Subscription>()

    private var connected = false

    fun subscribe(context: Context, onNext: (Boolean) -> Unit): Disposable {
        val appContext = context.applicationContext
        // Only the application context is kept, so the receiver registered through it does not
        // hold on to the caller's context.
        val subscription = Subscription(appContext, this, onNext)
        addObserver(subscription)
        return subscription
    }

    @Suppress("DEPRECATION")
    private fun addObserver(subscription: Subscription) {
        // Only the first subscriber reads the state and registers the receiver; later ones reuse
        // the stored flag.
        if (observers.isEmpty()) {
            val context = subscription.context
            updateConnected(NetworkStatus.isNetworkConnected(context))
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        observers.add(subscription)

        // Every new subscriber gets the current value at once, even if it matches what others
        // already saw.
        subscription.notifyConnected(connected)
    }

    private fun removeObserver(subscription: Subscription) {
        if (observers.isNotEmpty()) {
            observers.remove(subscription)
            if (observers.isEmpty()) {
                // The last subscription's context is used to unregister; every subscription holds
                // an application context.
                receiver.unregister(subscription.context)
            }
        }
    }

    private fun updateConnected(value: Boolean) {
        connected = value

        observers.forEach {
            it.notifyIfChanged(value)
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast that arrives after the last dispose unregisters the receiver instead of
            // updating the flag.
            if (observers.isEmpty()) {
                unregister(context)
            } else {
                updateConnected(NetworkStatus.isNetworkConnected(context))
            }
        }
    }

    private class Subscription(
        val context: Context,
        private val parent: ConnectivityMonitor,
        private val downStream: (Boolean) -> Unit
    ) : Disposable {

        private var disposed: Boolean = false

        private var connected: Boolean = false

        override fun isDisposed(): Boolean {
            return disposed
        }

        override fun dispose() {
            if (!disposed) {
                disposed = true
                parent.removeObserver(this)
            }
        }

        fun notifyConnected(value: Boolean) {
            if (!disposed) {
                connected = value
                downStream.invoke(value)
            }
        }

        /**
         * Suppresses repeats: a subscription that last saw true ignores another true.
         */
        fun notifyIfChanged(value: Boolean) {
            if (!disposed && connected != value) {
                connected = value
                downStream.invoke(value)
            }
        }

    }

    private fun BroadcastReceiver.unregister(context: Context) {
        // Exceptions are swallowed, so unregistering a receiver that is no longer registered does
        // nothing.
        try {
            context.unregisterReceiver(this)
        } catch (ignore: Exception) {
            // no-op
        }
    }

}
