/*
 * Tests MainActivity under Robolectric and checks the decor view's system UI flags, the glass
 * layout's alpha, whether the activity is finishing, and the notification it posts. A tap is
 * simulated as a down/up pair at the decor's centre. Some tests set the flags to 0 to stand for
 * visible bars before acting.
 */
package com.privotra.applicationhidestatus

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the exact flag set expected while the bars are hidden, and because assertEquals
     * compares it whole, any extra or missing flag fails the test.
     */
    private val hidden = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    /**
     * JUnit builds a new test instance for each test, so these initializers give every test its
     * own freshly set-up activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val decor = activity.window.decorView
    private val manager = activity.getSystemService(NotificationManager::class.java)

    private fun tap() {
        val x = decor.width / 2f
        val y = decor.height / 2f
        val time = SystemClock.uptimeMillis()
        // Both events share the same downTime, and the UP follows 50 ms later, so the pair reads
        // as one short tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun launchHidesBarsAndPostsNotificationAfterFade() {
        assertEquals(0f, activity.findViewById<View>(R.id.glassLayout).alpha)
        assertEquals(hidden, decor.systemUiVisibility)
        val posted = shadowOf(manager).getNotification(1)
        assertEquals(activity.getString(R.string.app_name), posted.extras.getString("android.title"))
        assertEquals(activity.getString(R.string.norif_channel_id), manager.getNotificationChannel(posted.channelId).id)
        // Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
        assertEquals(3 * 60 * 60 * 1000L, posted.timeoutAfter)
    }

    @Test
    fun tapWhileBarsShowHidesThemAgain() {
        decor.systemUiVisibility = 0
        tap()
        // Runs the queued main-looper work before the flags are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(hidden, decor.systemUiVisibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tapWhileBarsHiddenShowsThemAndCloses() {
        tap()
        // Only the layout flags remain, so the bars show while the layout stays stable.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.systemUiVisibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun focusChangeHidesBarsAgainAfterFade() {
        decor.systemUiVisibility = 0
        controller.windowFocusChanged(false)
        assertEquals(hidden, decor.systemUiVisibility)
    }

    @Test
    fun notificationOpensMainActivity() {
        shadowOf(manager).getNotification(1).contentIntent.send()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
