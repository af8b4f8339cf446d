/*
 * Runs a full-screen activity that hides the status and navigation bars and posts a notification
 * that reopens it. Every change to the bars goes through crossfade, which fades the glass layout
 * from opaque to transparent and only then applies the change. At start it hides the bars and
 * posts the notification. A tap on the content hides the bars again if navigation is showing, or
 * otherwise restores them and closes. mDecorView is set in onCreate, before the gesture and focus
 * callbacks read it.
 */
package com.privotra.applicationhidestatus

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.app.NotificationCompat

class MainActivity : Activity() {

    private lateinit var mDecorView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mDecorView = this.window.decorView

        findViewById<View>(R.id.mContentLayout).apply {
            isClickable = true
            val clickDetector = getClickDetector()
            // Touches go to the detector so that taps arrive as onSingleTapUp, and returning its
            // result lets the detector consume the events.
            setOnTouchListener { _, event -> clickDetector.onTouchEvent(event) }
        }

        crossfade {
            hideSystemUI()
            loadInterstitial()
            notifyUser(this)
        }
    }

    private fun getClickDetector(): GestureDetector {
        return GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {

                // A clear hide-navigation flag means the bars are showing, for example after a
                // swipe in immersive mode, so the tap hides them again; otherwise the tap restores
                // them and closes.
                if (mDecorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0) {
                    crossfade { hideSystemUI() }
                } else if (this@MainActivity != null) {
                    showSystemUI()
                    finish()
                } else {
                    crossfade {
                        showSystemUI()
                        finish()
                    }
                }
                return true
            }
        })
    }

    fun crossfade(method: () -> Unit) {
        findViewById<View>(R.id.glassLayout).apply {
            // Resetting alpha to 1 makes each call replay the full fade, even when an earlier one
            // left the layout transparent; method runs only in onAnimationEnd, after the 600 ms
            // fade.
            alpha = 1f
            visibility = View.VISIBLE
            animate()
                .setDuration(shortAnimationDuration.toLong())
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        method()
                    }
                })
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs both when focus is gained and when it is lost, so the bars are hidden again,
        // for example after the notification shade closes.
        crossfade { hideSystemUI() }
    }

    fun showSystemUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        mDecorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    fun hideSystemUI() {
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge, which clears the
        // hide flags that the tap handler tests.
        mDecorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun notifyUser(context: Context) {
        val notifChannelId = context.getString(R.string.norif_channel_id)
        val notifChannelName = context.getString(R.string.notif_channel_name)

        val notifManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; creating one with an existing id leaves it
        // unchanged, so repeating this on each launch does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notifChannelId,
                notifChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notifManager.createNotificationChannel(channel)
        }

        val notification = buildNotif(context)
        // The fixed id of 1 makes each launch replace the earlier notification instead of adding
        // another.
        notifManager.notify(1, notification)
    }

    private fun buildNotif(context: Context): Notification {
        val notifChannelId = context.getString(R.string.norif_channel_id)

        // The timeout is 1000 × 60 × 60 × 3 = 10,800,000 ms, so the notification is removed after
        // three hours.
        return NotificationCompat
            .Builder(context, notifChannelId)
            .setSmallIcon(R.drawable.ic_stat_fullscreen)

            .setContentTitle(getString(R.string.app_name))
            .setContentText(null)
            .setTimeoutAfter(1000L * 60 * 60 * 3)
            .setContentIntent(getPendingIntent(context))

            .build()
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        val startActivityIntent = Intent(context, MainActivity::class.java)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(startActivityIntent)

        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent and
        // update it in place.
        return stackBuilder
            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun loadInterstitial() {
    }

    companion object {
        /**
         * Length in milliseconds of each crossfade fade-out.
         */
        private const val shortAnimationDuration = 600
    }

}
