/*
 * Drives a home-screen recorder widget entirely through RemoteViews: a companion object holds
 * shared state and pushes updates to every placed widget, while the provider callbacks reset,
 * resize and forget widgets. Widget buttons fire PendingIntents at SoundRecorderService, and the
 * public companion functions change what the widgets show. Most changes go through
 * partiallyUpdate, which builds a fresh RemoteViews, lets a modifier add actions and merges them
 * into the existing widgets. Animations are ValueAnimators whose every frame becomes another
 * partial update, and the one stored in animator is ended before a new one starts. widgetStates
 * and progressMillisecond persist between calls, so they decide which state animation plays and
 * hold the last time shown.
 */
package com.teltario.soundrecorder.widget

import android.animation.Keyframe
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import kotlin.math.min

class RecordWidgetClassic : AppWidgetProvider() {
    companion object {
        private const val TAG = "RecordWidgetClassic"
        const val KEY_WIDGET_IDS = "KEY_WIDGET_IDS"

        /**
         * Last value passed to updateTime, kept even when no widget exists.
         */
        internal var progressMillisecond = 0L
        /**
         * The single animation that later animations end first, so its end listener restores the
         * views before new frames are sent.
         */
        internal var animator: ValueAnimator? = null
        /**
         * Each clickable button is bound in resetWidgets to a service intent with this action.
         */
        private val idToActionMap = mapOf(
            R.id.widget_btn_record to "WIDGET_GENERAL_RECORD_RECORD",
            R.id.widget_btn_main to "WIDGET_GENERAL_RECORD_MAIN_BTN",
            R.id.widget_btn_cancel to "WIDGET_GENERAL_RECORD_CANCEL",
            R.id.widget_btn_done to "WIDGET_GENERAL_RECORD_STOP",
            R.id.widget_btn_tag to "WIDGET_GENERAL_RECORD_TAG",
        )
        /**
         * Control views that enableWidget switches on or off together.
         */
        internal val ctlViewIds = setOf(
            R.id.widget_title, R.id.widget_time, R.id.widget_splash,
            R.id.widget_btn_record, R.id.widget_btn_main, R.id.widget_btn_tag,
            R.id.widget_btn_cancel, R.id.widget_btn_done,
        )

        /**
         * Last state applied per widget id; null after a reset, so a Preparing-to-Recording check
         * cannot match right after resetWidgets.
         */
        private val widgetStates = mutableMapOf<Int, RecorderState?>()
        /**
         * When false, updateTime sends the time text without the colour span.
         */
        var useSpannable = true

        /**
         * Picks one width and height dimension pair that fits the smallest size the launcher
         * reports for this widget, and applies it with a partial update. Nothing happens when the
         * options carry no size list.
         */
        private fun setupSize(context: Context, widgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val sizes = appWidgetManager.getAppWidgetOptions(widgetId)
                .getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, SizeF::class.java)
            if (sizes.isNullOrEmpty()) return

            // Separate portrait and landscape contexts let the same dimension resource resolve to
            // its orientation-specific value.
            val portConfig = Configuration().also { it.orientation = Configuration.ORIENTATION_PORTRAIT }
            val portResources = context.createConfigurationContext(portConfig).resources
            val landConfig = Configuration().also { it.orientation = Configuration.ORIENTATION_LANDSCAPE }
            val landResources = context.createConfigurationContext(landConfig).resources
            val outMetrics = context.resources.displayMetrics

            // Despite the names, both folds keep the minimum, so candidates are tested against the
            // tightest reported width and height.
            val maxPortWidth = sizes.indices.fold(sizes[0].width) { acc, i -> min(acc, sizes[i].width) }
            val maxLandHeight = sizes.indices.fold(sizes[0].height) { acc, i -> min(acc, sizes[i].height) }
            val sizeResKeys = listOf(
                R.dimen.widget_port212x129_land438x92_width to R.dimen.widget_port212x129_land438x92_height,
                R.dimen.widget_port300x182_land619x130_width to R.dimen.widget_port300x182_land619x130_height,
                R.dimen.widget_port240x146_land495x104_width to R.dimen.widget_port240x146_land495x104_height,
                R.dimen.widget_port180x109_land371x78_width to R.dimen.widget_port180x109_land371x78_height,
                R.dimen.widget_port150x91_land309x65_width to R.dimen.widget_port150x91_land309x65_height,
                R.dimen.widget_port270x165_land495x94_width to R.dimen.widget_port270x165_land495x94_height,
                R.dimen.widget_port300x182_land548x104_width to R.dimen.widget_port300x182_land548x104_height,
                R.dimen.widget_port240x146_land442x84_width to R.dimen.widget_port240x146_land442x84_height,
                R.dimen.widget_port180x109_land332x63_width to R.dimen.widget_port180x109_land332x63_height,
                R.dimen.widget_port150x91_land274x52_width to R.dimen.widget_port150x91_land274x52_height,
            )
            // Sizes that don't fit into the smallest reported bounds lose against any fitting size
            fun getArea(sizes: Pair<Int, Int>): Float {
                // Dividing by density turns pixel dimensions into dp, the unit of the reported
                // SizeF values.
                val widthPort = portResources.getDimension(sizes.first) / outMetrics.density
                val heightPort = portResources.getDimension(sizes.second) / outMetrics.density
                val heightLand = landResources.getDimension(sizes.second) / outMetrics.density
                // For example, with reported sizes of 200x120 and 400x90 dp the bounds are width
                // 200 and height 90; a candidate whose portrait width resolves to 212 dp scores
                // Float.MIN_VALUE, the smallest positive float, and loses to any fitting
                // candidate.
                if (widthPort > maxPortWidth || heightLand > maxLandHeight) {
                    return Float.MIN_VALUE
                } else {
                    return widthPort * heightPort
                }
            }
            // The fold keeps the larger area and keeps the earlier pair on a tie, so if no
            // candidate fits, every score is Float.MIN_VALUE and the first pair wins.
            val (finalWidthRes, finalHeightRes) = sizeResKeys
                .takeIf { it.isNotEmpty() }?.let { keys ->
                    keys.drop(1).fold(keys[0]) { maxPair, pair ->
                        if (getArea(maxPair).compareTo(getArea(pair)) >= 0) maxPair else pair
                    }
                } ?: return

            AsusLog.d(TAG,
                "setupSize(): widgetId = $widgetId, " +
                        "maxPortWidth = $maxPortWidth, maxLandHeight = $maxLandHeight, " +
                        "set width to \"${context.resources.getResourceEntryName(finalWidthRes)}\", " +
                        "height to \"${context.resources.getResourceEntryName(finalHeightRes)}\""
            )
            // Sent as a partial update so it survives on top of the full update from resetWidgets.
            partiallyUpdate(context, intArrayOf(widgetId),
                SetupSizeModifier(finalWidthRes, finalHeightRes, portResources, outMetrics.density))
        }

        /**
         * Only the actions the modifier adds are merged into each widget; views it does not touch
         * keep their current state.
         */
        internal fun partiallyUpdate(context: Context, widgetIds: IntArray, modifier: (RemoteViews) -> Unit) {
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetIds,
                RemoteViews(context.packageName, R.layout.widget).also(modifier))
        }

        /**
         * Returns the ids of every placed instance of this provider; an empty array makes most
         * functions below return early.
         */
        fun getAllWidgetIds(context: Context): IntArray {
            val manager = AppWidgetManager.getInstance(context)
            val id = ComponentName(context, RecordWidgetClassic::class.java)
            return manager.getAppWidgetIds(id)
        }

        /**
         * The order matters: the full reset clears widgetStates and click intents first, then
         * Idle, zero time and enabled state are layered on as partial updates.
         */
        fun reset(context: Context) {
            val widgetIds = getAllWidgetIds(context)
            resetWidgets(context, widgetIds)
            updateState(context, RecorderState.Idle)
            updateTime(context, 0L)
            enableWidget(context, true)
        }

        /**
         * Plays a short pulse on the time text, then a one-second tag highlight. Does nothing when
         * no widget is placed.
         */
        fun performTagAnimation(context: Context) {
            val widgetIds = getAllWidgetIds(context)
            if (widgetIds.isEmpty()) return

            // The time text shrinks to 95% and back within 80 ms, sending one partial update per
            // frame.
            val textScale = 0.95f
            ValueAnimator.ofFloat(1f, textScale, 1f)
                .apply {
                    duration = 80L
                    addUpdateListener {
                        val scale = getAnimatedValue() as Float
                        partiallyUpdate(context, widgetIds) { remoteViews ->
                            remoteViews.setFloat(R.id.widget_time, "setScaleX", scale)
                            remoteViews.setFloat(R.id.widget_time, "setScaleY", scale)
                        }
                    }
                    // The end frame may not land exactly on 1, so scale is forced back to normal.
                    doOnEnd {
                        partiallyUpdate(context, widgetIds) { remoteViews ->
                            remoteViews.setFloat(R.id.widget_time, "setScaleX", 1f)
                            remoteViews.setFloat(R.id.widget_time, "setScaleY", 1f)
                        }
                    }
                    // This scale animator is never stored; the also block ends the previously
                    // stored animator after it starts.
                    start()
                }.also { animator?.end() }

            // For one second the time text drops its colour span and is dimmed, then it is redrawn
            // with the span using the latest stored progress.
            ValueAnimator.ofInt(0, 1).apply {
                // The delay equals the pulse duration, so the highlight starts as the pulse
                // finishes.
                startDelay = 80L
                duration = 1_000L
                addListener(TagAnimationStartListener(context))
                addListener(TagAnimationEndListener(context, this))
                start()
            }.also { animator = it }

        }

        /**
         * This enables or disables every control view on all widgets at once; a disabled widget
         * also dims its record button and says why in its title.
         */
        fun enableWidget(context: Context, enabled: Boolean) {
            val widgetIds = getAllWidgetIds(context)
            if (widgetIds.isEmpty()) return
            partiallyUpdate(context, widgetIds, andThen({ remoteViews ->
                ctlViewIds.forEach { id -> remoteViews.setBoolean(id, "setEnabled", enabled) }
            }, EnableWidgetModifier(enabled, context)))
        }

        /**
         * Stores the time and redraws the time text on all widgets, optionally running
         * extraModifier in the same update.
         */
        fun updateTime(context: Context, progressMillisecond: Long,
                       extraModifier: (RemoteViews.() -> Unit)? = null) {
            // Saved before the empty check so later redraws can use the newest value even with no
            // widgets.
            this.progressMillisecond = progressMillisecond
            val widgetIds = getAllWidgetIds(context)
            if (widgetIds.isEmpty()) return
            val formattedDuration = Utils.formatDuration(progressMillisecond)
            // The span start skips leading all-zero groups; for a string starting "00:00:" but not
            // "00:00:00", index 6 leaves "00:00:" in the default colour and colours the rest.
            val milliseconds = when {
                formattedDuration.startsWith("00:00:00") -> 8
                formattedDuration.startsWith("00:00:") -> 6
                formattedDuration.startsWith("00:") -> 3
                else -> 0
            }
            val widgetTimeText = SpannableString(formattedDuration).also { ss ->
                if (useSpannable)
                    ss.setSpan(ForegroundColorSpan(context.getColor(R.color.colorPrimary)),
                        milliseconds, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            partiallyUpdate(context, widgetIds, UpdateTimeModifier(widgetTimeText, extraModifier))
        }

        /**
         * Applies the layout for state to every widget, animating the Preparing-to-Recording
         * change or a message when one applies, then records the new state.
         */
        fun updateState(context: Context, state: RecorderState, message: WidgetMessage? = null) {
            val widgetIds = getAllWidgetIds(context)
            if (widgetIds.isEmpty()) return
            val uiModifier = getUiModifierByState(state)
            // Only the first stored state is checked; mutableMapOf keeps insertion order, so this
            // is the earliest recorded widget. On this transition any message is not shown.
            if (widgetStates.values.firstOrNull() is RecorderState.Preparing &&
                state is RecorderState.Recording) {
                showStartRecordAnimation(context, widgetIds, uiModifier)
            } else {
                // With no message the layout is applied directly with no animation.
                message?.let { m ->
                    showMessageAnimation(context, m, widgetIds, uiModifier)
                } ?: partiallyUpdate(context, widgetIds, uiModifier)
            }
            // Recorded after the update so the check above sees the previous state.
            widgetIds.forEach { widgetStates[it] = state }
        }

        /**
         * Idle and Preparing show the title, splash and record button; Recording and Paused show
         * the time, main and done buttons, plus tag (Recording) or cancel (Paused).
         */
        private fun getUiModifierByState(state: RecorderState): RemoteViews.() -> Unit =
            GetUiModifierByState(state)

        /**
         * Plays a 1.7-second overlay of info title and image over the idle controls, ending any
         * stored animation first.
         */
        private fun showMessageAnimation(context: Context,
                                                 message: WidgetMessage,
                                                 widgetIds: IntArray,
                                                 uiModifier: RemoteViews.() -> Unit) {
            // Each list holds (second, value) pairs on a 1.7 s timeline; the splash alpha jumps
            // from 0 at 0.699 s to 1 at 0.7 s, fractions of about 0.411 and 0.412, so it appears
            // instantly.
            val animateProperties = listOf(
                AnimateProperty(
                    listOf(R.id.widget_info_title, R.id.widget_info_image), listOf("setAlpha"), 1.7f,
                    listOf(0.5f, 1f, 0.8f, 0f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_info_image), listOf("setScaleX", "setScaleY"), 1.7f,
                    listOf(0.5f, 1f, 0.8f, 0.9f),
                ),
                AnimateProperty(
                    listOf(R.id.widget_title), listOf("setAlpha"), 1.7f,
                    listOf(1.2f, 0f, 1.7f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_record), listOf("setAlpha"), 1.7f,
                    listOf(0.7f, 0f, 1.7f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_record), listOf("setScaleX", "setScaleY"), 1.7f,
                    listOf(0.7f, 1f, 1f, 1.3f, 1.3f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_splash), listOf("setAlpha"), 1.7f,
                    listOf(0.699f, 0f, 0.7f, 1f, 1.2f, 0f, 1.7f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_splash), listOf("setScaleX", "setScaleY"), 1.7f,
                    listOf(0.7f, 1f, 1.2f, 1.6f, 1.7f, 1f)
                ),
            )

            // Local set, shadowing the companion's ctlViewIds, of overlay views shown only while
            // this animation runs.
            val ctlViewIds = setOf(R.id.widget_click_blocker, R.id.widget_info_title, R.id.widget_info_image,)

            // Ending the old animator first lets its end listener reset its views before these
            // frames start.
            animator?.end()
            ValueAnimator.ofPropertyValuesHolder(*animateProperties.map(AnimateProperty::asValuesHolder).toTypedArray())
                .apply {
                    // 1.7 s becomes 1700 ms, matching the durationSecond of every property above.
                    duration = (1_000 * 1.7f).toLong()
                    addUpdateListener {
                        partiallyUpdate(context, widgetIds, ShowMessageAnimationModifier(animateProperties, this))
                    }
                    // The start listener applies uiModifier first, so the visibilities it sets next
                    // override it for the length of the animation. At the end every animated
                    // property returns to its defaultValue, and the overlay views are hidden.
                    addListener(MessageAnimationStartListener(context, widgetIds, uiModifier, ctlViewIds, message, animateProperties))
                    addListener(MessageAnimationEndListener(context, widgetIds, this, ctlViewIds, animateProperties))
                    start()
                }.also { animator = it }
        }

        /**
         * Plays a 1.1-second handover from the idle controls to the recording controls.
         */
        private fun showStartRecordAnimation(context: Context, widgetIds: IntArray,
                                                     uiModifier: RemoteViews.() -> Unit) {
            // The done button's final keyframe and defaultValue are both 0.3, so resetting after
            // the animation leaves it dimmed instead of at full alpha.
            val animateProperties = listOf(
                AnimateProperty(
                    listOf(R.id.widget_title), listOf("setAlpha"), 1.1f,
                    listOf(0.2f, 1f, 0.6f, 0f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_time, R.id.widget_btn_main), listOf("setAlpha"), 1.1f,
                    listOf(0.6f, 0f, 0.8f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_record), listOf("setAlpha"), 1.1f,
                    listOf(0f, 1f, 0.7f, 0f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_record), listOf("setScaleX", "setScaleY"), 1.1f,
                    listOf(0f, 1f, 0.25f, 1.3f, 0.5f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_splash), listOf("setAlpha"), 1.1f,
                    listOf(0f, 1f, 0.45f, 0f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_splash), listOf("setScaleX", "setScaleY"), 1.1f,
                    listOf(0f, 1f, 0.4f, 1.6f, 0.6f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_tag), listOf("setAlpha"), 1.1f,
                    listOf(0.8f, 0f, 0.95f, 1f)
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_done), listOf("setAlpha"), 1.1f,
                    listOf(0.8f, 0f, 0.95f, 0.3f), defaultValue = 0.3f
                ),
                AnimateProperty(
                    listOf(R.id.widget_btn_tag, R.id.widget_btn_done), listOf("setScaleX", "setScaleY"), 1.1f,
                    listOf(0.8f, 0f, 1.1f, 1f)
                ),
            )

            // Views that must stay visible or blocking only while the handover runs.
            val ctlViewIds = setOf(R.id.widget_click_blocker, R.id.widget_title, R.id.widget_splash, R.id.widget_btn_record)

            // Any running animation is ended so its views are restored before this one takes over.
            animator?.end()
            ValueAnimator.ofPropertyValuesHolder(*animateProperties.map(AnimateProperty::asValuesHolder).toTypedArray())
                .apply {
                    duration = (1_000 * 1.1f).toLong()
                    addUpdateListener {
                        partiallyUpdate(context, widgetIds, StartRecordUpdateModifier(animateProperties, this))
                    }
                    // uiModifier hides the title and record button for an active state. The start
                    // listener makes them visible again so they can fade out; the end listener
                    // hides them and resets every property.
                    addListener(StartRecordAnimationStartListener(context, widgetIds, uiModifier, ctlViewIds, animateProperties))
                    addListener(StartRecordAnimationEndListener(context, widgetIds, this, ctlViewIds, animateProperties))
                    start()
                }.also { animator = it }
        }

        /**
         * The composed modifier runs thisAndThen first, then anotherModifier, on the same
         * RemoteViews.
         */
        fun andThen(
            thisAndThen: RemoteViewsModifier,
            anotherModifier: RemoteViewsModifier,
        ): RemoteViewsModifier = AndThenModifier(thisAndThen, anotherModifier)

        /**
         * Replaces the whole widget content for appWidgetIds: click intents, background, then size
         * and a cleared state per widget.
         */
        private fun resetWidgets(context: Context, appWidgetIds: IntArray) {
            val remoteViews = RemoteViews(context.packageName, R.layout.widget)
            for ((buttonId, action) in idToActionMap) {
                // All requests share code 0 but differ in action, so each button gets its own
                // PendingIntent; FLAG_UPDATE_CURRENT makes the latest call's widget-id extras
                // replace those in a matching one.
                remoteViews.setOnClickPendingIntent(buttonId, PendingIntent.getForegroundService(
                    context, 0,
                    Intent(context, SoundRecorderService::class.java).setAction(action)
                        .putExtra(KEY_WIDGET_IDS, appWidgetIds),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            // Taps on the blocker send a package-restricted WIDGET_DUMMY broadcast instead of
            // reaching the buttons beneath it.
            remoteViews.setOnClickPendingIntent(R.id.widget_click_blocker,
                PendingIntent.getBroadcast(context, 0,
                    Intent("WIDGET_DUMMY").setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE))
            remoteViews.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_panel)
            // A full update, not a partial one, so earlier actions on these widgets are dropped.
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, remoteViews)
            // setupSize runs after the full update, since a later full update would discard its
            // size.
            appWidgetIds.forEach {
                widgetStates[it] = null // reset states
                setupSize(context, it)
            }
        }
    }

    /**
     * One animated property set, applying the same keyframes to every listed view through every
     * listed setter.
     */
    class AnimateProperty(
        val ids: List<Int>,
        val methods: List<String>,
        durationSecond: Float,
        secondValuePairs: List<Float>,
        val defaultValue: Float = 1f,
    ) {
        /**
         * Gives each holder a distinct property name, such as ids joined by "_", then "-", then
         * "setScaleX_setScaleY", so two entries for the same view stay apart.
         */
        val name = ids.joinToString("_") + "-" + methods.joinToString("_")

        val keyFrames by lazy {
            // Values come in pairs of (second, value). Each second is divided by the total
            // duration to give a keyframe fraction. For example, (0.5, 1f) over 1.7 s becomes a
            // keyframe at about 0.294. Frames at 0 and 1 are added where missing.
            AnimatePropertyKeyFrames(secondValuePairs, durationSecond)()
        }

        /**
         * Builds the holder added to the shared ValueAnimator, keyed by name.
         */
        fun asValuesHolder(): PropertyValuesHolder {
            return PropertyValuesHolder.ofKeyframe(name, *keyFrames)
        }
    }

    /**
     * Drops stored states for the deleted widget ids so the Preparing check no longer sees them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        widgetStates.entries.removeIf(DeletedWidgetFilter(appWidgetIds)::invoke)
    }

    /**
     * A resize re-runs the size choice against the new reported bounds.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager,
                                            appWidgetId: Int, newOptions: Bundle) {
        AsusLog.d(TAG, "onAppWidgetOptionsChanged(): widgetId = $appWidgetId, " +
                "newOptions = ${Utils.contentString(newOptions)}")
        setupSize(context, appWidgetId)
    }

    /**
     * Resets the given widgets, then tells the service they were set up so it can refresh them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        resetWidgets(context, appWidgetIds)

        val intent = Intent(context, SoundRecorderService::class.java)
            .setAction("WIDGET_GENERAL_RECORD_INITIATED")
            .putExtra(KEY_WIDGET_IDS, appWidgetIds)
        // A failed start, such as the IllegalStateException Android raises for disallowed
        // background service starts, is only logged; the widgets keep their reset look.
        try {
            context.startService(intent)
        } catch (e: Exception) {
            AsusLog.w(TAG, "onUpdate(): Failed to start service.", e)
        }
    }
}
