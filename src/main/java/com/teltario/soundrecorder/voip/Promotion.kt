/*
 * Handles a voip recording promotion through three broadcasts. An ACTION_PROMOTION broadcast makes
 * onReceive ask the launcher, by a broadcast of its own, to post a notification whose Yes and No
 * buttons are PendingIntents aimed back at this receiver. Either answer asks the launcher to
 * cancel that notification under the same channel id, lowers the VoipPromotionCountDown setting by
 * one, and records an analytics event with yes or no. A Yes answer also opens VoipSettingsActivity
 * and collapses the notification bar. The launcher builds the notification itself from the Intent
 * extras: the content, the icon bitmap and the button actions.
 */
package com.teltario.soundrecorder.voip

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AsusCommon
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.voip.settings.VoipSettingsActivity

/**
 * Shows the voip recording promotion as a notification through the launcher and handles
 * the user's answer to it.
 */
class Promotion : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents with no action, including a null intent, return here before any setting is read.
        if (intent?.action == null) {
            return
        }

        AsusLog.i(TAG, "onReceive(): action = ${intent.action}")
        // The countdown setting is read for every action, but only the two answer branches write
        // it.
        val countdown = getSetting(context!!, Settings.VoipPromotionCountDown)
        when (intent.action) {
            ACTION_PROMOTION -> showVoipPromotionThroughLauncher(context)

            // user click "No" on promotion
            ACTION_PROMOTION_NEGATIVE_CLICK -> {
                dismissVoipPromotionThroughLauncher(context)
                // Floors the countdown at zero: 3 becomes 2, while 0 stays 0 instead of going to
                // -1.
                countdown.put((countdown.get() - 1).coerceAtLeast(0))

                FirebaseAnalyticManager.createEvent(Fb.Event.VOIP_PROMOTION)
                    .putString(Fb.Label.VOIP_PROMOTION_INDICATE, "no").send()
            }

            // user click "Yes" on promotion
            ACTION_PROMOTION_POSITIVE_CLICK -> {
                dismissVoipPromotionThroughLauncher(context)
                // Same decrement as the No branch, so either answer uses up one count.
                countdown.put((countdown.get() - 1).coerceAtLeast(0))
                // NEW_TASK is needed because a receiver's context is not an activity.
                context.startActivity(
                    Intent(context, VoipSettingsActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )

                // Collapse notification bar
                AsusCommon.collapseNotification(context)

                FirebaseAnalyticManager.createEvent(Fb.Event.VOIP_PROMOTION)
                    .putString(Fb.Label.VOIP_PROMOTION_INDICATE, "yes").send()
            }

            else -> {
                // Unknown actions are only logged and leave the countdown unchanged.
                AsusLog.w(TAG, "onReceive(): unexpected action = ${intent.action}")
            }
        }
    }

    /**
     * Send a broadcast to Launcher to show notification
     */
    private fun showVoipPromotionThroughLauncher(context: Context) {
        // Both PendingIntents are immutable, so the launcher can fire them but cannot alter their
        // Intents.
        val PI_FLAGS = PendingIntent.FLAG_IMMUTABLE

        // Request code 1 and the POSITIVE action keep this PendingIntent apart from the No one.
        // setPackage limits its broadcast to this app. It is used both for the Yes button and for
        // a tap on the notification body, so tapping the body counts as Yes.
        val positiveActionPI =
            PendingIntent.getBroadcast(
                context, 1,
                Intent(ACTION_PROMOTION_POSITIVE_CLICK).setPackage(context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PI_FLAGS
            )
        val negativeActionPI =
            PendingIntent.getBroadcast(
                context, 2,
                Intent(ACTION_PROMOTION_NEGATIVE_CLICK).setPackage(context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PI_FLAGS
            )
        // Every notification field goes as an extra keyed by the companion names, and setPackage
        // limits the request to PKG_ASUS_LAUNCHER. The vector icon is converted to a Bitmap
        // because a Bitmap, unlike a Drawable, is Parcelable and can be put in an Intent.
        // EXTRA_ONGOING true asks for a notification the user cannot swipe away, which is why both
        // answer branches cancel it explicitly.
        Intent(ACTION_REQUEST_NOTIFICATION_NOTIFY).setPackage(PKG_ASUS_LAUNCHER)
            .putExtra(EXTRA_CHANNEL_ID, PROMOTION_CHANNEL)
            .putExtra(EXTRA_CHANNEL_NAME, "SoundRecorder Voip Promotion")
            .putExtra(EXTRA_CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_HIGH)
            .putExtra(EXTRA_SMALL_ICON, getBitmapFromVectorDrawable(context, R.drawable.ic_recording_notification))
            .putExtra(EXTRA_CONTENT_TITLE, context.getString(R.string.voip_promotion_title))
            .putExtra(EXTRA_CONTENT_INTENT, positiveActionPI)
            .putExtra(EXTRA_CONTENT_TEXT, context.getString(R.string.voip_promotion_message))
            .putExtra(EXTRA_BIG_TEXT_STYLE, context.getString(R.string.voip_promotion_message))
            .putExtra(EXTRA_ONGOING, true)
            .putParcelableArrayListExtra(
                EXTRA_ACTION_LIST, arrayListOf(
                    Notification.Action.Builder(
                        null,
                        context.getString(R.string.voip_promotion_ok),
                        positiveActionPI
                    ).build(),
                    Notification.Action.Builder(
                        null,
                        context.getString(R.string.voip_promotion_no),
                        negativeActionPI
                    ).build()
                )
            ).apply { context.sendBroadcast(this) }
    }

    /**
     * Dismiss notification
     */
    private fun dismissVoipPromotionThroughLauncher(context: Context) {
        // Only the channel id identifies what to cancel, so it must match the PROMOTION_CHANNEL
        // used when showing.
        Intent(ACTION_REQUEST_NOTIFICATION_CANCEL).setPackage(PKG_ASUS_LAUNCHER)
            .putExtra(EXTRA_CHANNEL_ID, PROMOTION_CHANNEL)
            .apply {
                context.sendBroadcast(this)
            }
    }

    /**
     * Convert vector drawable to bitmap
     */
    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
        // Returns null when the drawable cannot be loaded; otherwise draws it at its intrinsic
        // size onto an ARGB_8888 bitmap.
        return ContextCompat.getDrawable(context, drawableId)?.let { drawable ->
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            ).apply {
                val canvas = Canvas(this)
                // Bounds must be set before draw; a drawable's default bounds are empty, so it
                // would paint nothing.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
    }

    companion object {
        /**
         * Picked once when the companion is initialised, from SkuUtils.isCNDevice; both launcher
         * requests go to this package.
         */
        private val PKG_ASUS_LAUNCHER =
            if (SkuUtils.isCNDevice) "com.teltario.launcher3" else "com.teltario.launcher"
        private const val ACTION_REQUEST_NOTIFICATION_NOTIFY =
            "asus.launcher.intent.action.REQUEST_NOTIFICATION_NOTIFY"
        private const val ACTION_REQUEST_NOTIFICATION_CANCEL =
            "asus.launcher.intent.action.REQUEST_NOTIFICATION_CANCEL"

        /**
         * Shared by the notify and cancel requests; changing it for only one of them would leave
         * the notification showing.
         */
        private const val PROMOTION_CHANNEL = "soundrec_voip_recording_promotion_v2"
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_CHANNEL_NAME = "channel_name"
        private const val EXTRA_CHANNEL_IMPORTANCE = "channel_importance"
        private const val EXTRA_SMALL_ICON = "small_icon"
        private const val EXTRA_CONTENT_TITLE = "content_title"
        private const val EXTRA_BIG_TEXT_STYLE = "big_text_style"
        private const val EXTRA_CONTENT_TEXT = "content_text"
        private const val EXTRA_ACTION_LIST = "action_list"
        private const val EXTRA_ACTION_TITLE = "action_title"
        private const val EXTRA_ONGOING = "ongoing"
        private const val EXTRA_CONTENT_INTENT = "content_intent"

        private const val TAG = "VoipPromotion"
        /**
         * These three are the actions onReceive handles; POSITIVE and NEGATIVE come back from the
         * notification's PendingIntents.
         */
        private const val ACTION_PROMOTION =
            "com.teltario.soundrecorder.action.VOIP_PROMOTION"
        private const val ACTION_PROMOTION_POSITIVE_CLICK =
            "com.teltario.soundrecorder.action.VOIP_PROMOTION.POSITIVE"
        private const val ACTION_PROMOTION_NEGATIVE_CLICK =
            "com.teltario.soundrecorder.action.VOIP_PROMOTION.NEGATIVE"
    }
}
