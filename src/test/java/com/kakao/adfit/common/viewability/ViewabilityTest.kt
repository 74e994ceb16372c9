/*
 * Tests VisibilityChecker, and the unshown ViewableTracker and LifecycleViewableObserver, on a
 * target view in a Robolectric activity. The fake clock moves only when the main looper is idled.
 * Overlays are added to root after the container, so they lie above the target.
 */
package com.kakao.adfit.common.viewability

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewabilityTest {

    // The window is 320 x 470 px at density 1: the target, 300 x 100 px, meets the default
    // 200 x 50 dp minimum and sits in a container under the overlays that the tests add.
    private val activity = Robolectric.buildActivity(Activity::class.java).create()
    private val root = FrameLayout(activity.get())
    private val container = FrameLayout(activity.get())
    private val target = View(activity.get())

    // The lifecycle that a screen hands in; the registry holds its owner weakly.
    private val owner = object : LifecycleOwner {
        // Lets the owner hand out the registry declared below; the getter runs only on later
        // calls.
        override fun getLifecycle(): Lifecycle = registry
    }
    private val registry: LifecycleRegistry = LifecycleRegistry(owner)

    init {
        container.addView(target, FrameLayout.LayoutParams(300, 100))
        root.addView(container)
        activity.get().setContentView(root)
        activity.start().resume().visible().windowFocusChanged(true)
        // Runs the pending layout so the target has its size and place before any test.
        idle(0)
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun overlay(left: Int, width: Int, alpha: Float = 1f) = View(activity.get()).also {
        it.alpha = alpha
        // The overlay has height 100 and sits at the top, so its width and left margin decide how
        // much of the target it covers.
        root.addView(it, FrameLayout.LayoutParams(width, 100).apply { leftMargin = left })
        idle(0)
    }

    /**
     * Minimum 200 x 50 px, the default size named above.
     */
    private fun visible(ratio: Float = 0.5f, maxAlpha: Float = 0f) =
        VisibilityChecker.isVisible(target, 200, 50, ratio, maxAlpha)

    @Test
    fun trackerFiresOnceAfterTheDurationOfVisibility() {
        var count = 0
        val tracker = ViewableTracker.Builder(target).withOnViewable { count++ }.build()
        tracker.start()
        // A second start is expected not to make a second fire.
        tracker.start()
        idle(999)
        assertEquals(0, count)
        // 999 + 1 ms: the fire is expected at exactly 1000 ms.
        idle(1)
        assertEquals(1, count)
        idle(5000)
        assertEquals(1, count)
    }

    @Test
    fun trackerCountRestartsOnLostFocusOrVisibilityAndOnStop() {
        var count = 0
        val tracker = ViewableTracker.Builder(target).withOnViewable { count++ }.build()
        tracker.start()
        idle(500)
        activity.windowFocusChanged(false)
        idle(500)
        activity.windowFocusChanged(true)
        idle(1000)
        container.visibility = View.INVISIBLE
        idle(500)
        container.visibility = View.VISIBLE
        idle(1000)
        // None of these stretches is expected to fire, so visible time gathered before a loss of
        // focus or visibility must not carry over.
        assertEquals(0, count)

        tracker.stop()
        idle(5000)
        tracker.start()
        idle(500)
        // After stop and start the count begins again: 500 ms is too short, 1000 ms fires.
        assertEquals(0, count)
        idle(500)
        assertEquals(1, count)
    }

    @Test
    fun ruleNeedsSizeAndNoOverlayAboveMaxAlpha() {
        assertTrue(visible())
        // 301 > 300 px width fails the size check; below, 101 > 100 px height does too.
        assertFalse(VisibilityChecker.isVisible(target, 301, 50, 0.5f, 0f))
        assertFalse(VisibilityChecker.isVisible(target, 200, 101, 0.5f, 0f))

        // Two overlays over the same left half count once: half stays seen.
        overlay(0, 150)
        overlay(0, 150)
        // The union is 150 of 300 px, ratio 0.5; summing both overlays would wrongly cover
        // everything.
        assertTrue(visible())
        assertFalse(visible(ratio = 0.51f))

        val cover = overlay(0, 300, alpha = 0.3f)
        // Alpha 0.3 is above maxAlpha 0, so the whole target is covered; with maxAlpha 0.3 it is
        // not above and is ignored.
        assertFalse(visible())
        assertTrue(visible(ratio = 0.5f, maxAlpha = 0.3f))
        cover.visibility = View.GONE
        // A GONE overlay is not VISIBLE, so it no longer covers.
        assertTrue(visible())
    }

    @Test
    fun ruleCountsOnlyTheOnScreenShare() {
        (target.layoutParams as FrameLayout.LayoutParams).leftMargin = 180
        target.requestLayout()
        idle(0)
        // 140 of 300 px are on screen.
        assertFalse(visible())
        // 140 / 300 ≈ 0.467: below 0.5 but at least 0.46.
        assertTrue(visible(ratio = 0.46f))
    }

    @Test
    fun observerPollsWhileResumedAndStopsOnPauseAndDispose() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val values = mutableListOf<Boolean>()
        val subscription = LifecycleViewableObserver(registry, target).subscribe { values += it }
        // No value before the looper runs, so the binding is expected to be posted.
        assertEquals(listOf<Boolean>(), values)
        idle(0)
        assertEquals(listOf(true), values)
        activity.windowFocusChanged(false)
        idle(500)
        assertEquals(listOf(true, false), values)
        activity.windowFocusChanged(true)

        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        idle(2000)
        // On pause the test expects one false, then no polling for 2000 ms.
        assertEquals(listOf(true, false, false), values)

        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        idle(500)
        // Resuming is expected to give two more true values within 500 ms.
        assertEquals(listOf(true, false, false, true, true), values)

        subscription.dispose()
        idle(2000)
        assertEquals(5, values.size)
        // After dispose, no values and no observer are expected on the registry.
        assertEquals(0, registry.observerCount)
    }

    @Test
    fun disposingBeforeTheBindingPostSkipsTheBinding() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val values = mutableListOf<Boolean>()
        LifecycleViewableObserver(registry, target).subscribe { values += it }.dispose()
        idle(1000)
        assertEquals(listOf<Boolean>(), values)
        // Disposing before the posted binding runs is expected to leave no value and no observer.
        assertEquals(0, registry.observerCount)
    }

}
