/*
 * Builds MainActivity under Robolectric through create, start, resume, visible and window focus,
 * then advances the main looper. It prints the decor view's system UI flags and each notification
 * the activity posted. It asserts nothing, so the output is only for reading.
 */
package com.privotra.applicationhidestatus

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start on its host here: Robolectric plays Android's part and opens MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java)
            .create().start().resume().visible().windowFocusChanged(true).get()
        // Runs main-looper tasks due within the next 700 ms, so delayed work posted during start
        // has run before the flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val flags = activity.window.decorView.systemUiVisibility
        println("system UI flags: 0x" + Integer.toHexString(flags))
        println("bars hidden: " + (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0))
        val manager = activity.getSystemService(NotificationManager::class.java)
        for (posted in shadowOf(manager).allNotifications) {
            println("notification: " + posted.extras.getString("android.title") + " on channel " + posted.channelId)
        }
    }
}
