/*
 * Tests the unshown ConnectivityMonitor under Robolectric by swapping the shadow active network
 * and sending the connectivity-change broadcast. The test expects four things. A new subscriber
 * gets the current state at once. Later broadcasts reach each live subscriber only when the state
 * changes. The receiver is registered while any subscription lives. The last dispose unregisters
 * it.
 */
package com.kakao.adfit.common.viewability

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val action = Intent("android.net.conn.CONNECTIVITY_CHANGE")

    private fun setNetwork(state: NetworkInfo.State?) {
        val info = state?.let {
            // A WIFI network in the given state; a null state leaves info null, so the manager
            // reports no active network.
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, it)
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /**
     * True while any receiver for the connectivity action is registered on the application.
     */
    private fun registered() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(action.action) }

    private fun broadcast(state: NetworkInfo.State?) {
        setNetwork(state)
        app.sendBroadcast(action)
        // Runs the main looper so the receiver has handled the broadcast before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun subscribersGetTheStateThenEachChangeOnceUntilDisposed() {
        setNetwork(NetworkInfo.State.CONNECTED)
        val first = mutableListOf<Boolean>()
        val firstSubscription = ConnectivityMonitor.subscribe(app) { first += it }
        assertEquals(listOf(true), first)
        assertTrue(registered())

        broadcast(NetworkInfo.State.CONNECTED)
        // Same state as before, so the test expects no repeat value.
        assertEquals(listOf(true), first)

        val second = mutableListOf<Boolean>()
        val secondSubscription = ConnectivityMonitor.subscribe(app) { second += it }
        broadcast(NetworkInfo.State.DISCONNECTED)
        assertEquals(listOf(true, false), first)
        assertEquals(listOf(true, false), second)

        firstSubscription.dispose()
        assertTrue(firstSubscription.isDisposed())
        broadcast(NetworkInfo.State.CONNECTED)
        assertEquals(listOf(true, false), first)
        assertEquals(listOf(true, false, true), second)

        secondSubscription.dispose()
        // The second dispose leaves no subscriber, so the receiver is expected to be gone.
        assertFalse(registered())

        // No active network: a new first subscriber registers again and reads false.
        setNetwork(null)
        val third = mutableListOf<Boolean>()
        val thirdSubscription = ConnectivityMonitor.subscribe(app) { third += it }
        assertTrue(registered())
        broadcast(NetworkInfo.State.CONNECTED)
        assertEquals(listOf(false, true), third)
        thirdSubscription.dispose()
    }

}
