/*
 * Drives a home-screen recording widget. The provider callbacks rebuild the widgets and send
 * button taps to SoundRecorderService as intents. The public companion functions push state,
 * elapsed time, enablement and animations into every placed instance. resetWidgets sends the one
 * full RemoteViews update, which wires the click intents and sizes the panel; every later change
 * goes through partiallyUpdate, which layers a modifier's actions onto that base. The message,
 * start-record and tag-lockout animators share one slot, and starting one ends the one before it,
 * while widgetStates keeps the last state per widget so updateState can detect a
 * Preparing-to-Recording switch.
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
import kotlin.math.absoluteValue

/**
 * Widget provider whose shared state lives in the companion, so every provider instance and every
 * caller of the companion functions sees the same animator slot and stored states.
 */
class RecordWidgetRog : AppWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Entries are dropped as OnDeletedFilter(appWidgetIds) decides; removeIf on the entry set
        // removes them from widgetStates itself.
        widgetStates.entries.removeIf(OnDeletedFilter(appWidgetIds)::invoke)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        AsusLog.d(TAG, "onAppWidgetOptionsChanged(): widgetId = $appWidgetId, newOptions = ${Utils.contentString(newOptions)}")
        // A resize reports new sizes, so the panel dimensions and background are chosen again for
        // this one widget.
        setupSize(context, appWidgetId)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The full update goes first: it rewires the click intents with the current id array and
        // clears the stored states before the service is told.
        resetWidgets(context, appWidgetIds)
        val intent = Intent(context, SoundRecorderService::class.java)
        intent.action = "WIDGET_GENERAL_RECORD_INITIATED"
        intent.putExtra(KEY_WIDGET_IDS, appWidgetIds)
        try {
            // startService can throw, for example IllegalStateException when the app may not start
            // a background service; the failure is only logged, and the widgets keep the views set
            // above.
            context.startService(intent)
        } catch (e: Exception) {
            AsusLog.w(TAG, "onUpdate(): Failed to start service.", e)
        }
    }

    /**
     * One animated value shared by one or more views and setter names; the (second, value) list is
     * read as consecutive pairs on a timeline of durationSecond.
     */
    class AnimateProperty(
        val ids: List<Int>,
        val methods: List<String>,
        durationSecond: Float,
        secondValuePairs: List<Float>,
        val defaultValue: Float = 1f,
    ) {

        /**
         * Serves as the holder's property name. For example, ids [a, b] with methods [setScaleX,
         * setScaleY] give a_b-setScaleX_setScaleY. Names must differ within one animator, because
         * a ValueAnimator keeps one value per name.
         */
        val name: String = "${ids.joinToString("_")}-${methods.joinToString("_")}"

        // Pairs of (second, value) turned into keyframes at second / duration, padded to 0 and 1
        val keyFrames: Array<Keyframe> by lazy {
            // The list must have an even length. Example: 0.5 s over 1.7 s gives a fraction of
            // about 0.294.
            AnimateKeyFrames(secondValuePairs, durationSecond)()
        }

        /**
         * The animator has no target object, so this name sets no property; the current value can
         * be read with getAnimatedValue(name).
         */
        fun asValuesHolder(): PropertyValuesHolder = PropertyValuesHolder.ofKeyframe(name, *keyFrames)
    }

    companion object {

        /**
         * Views whose enabled flag enableWidget sets together.
         */
        internal val ctlViewIds = setOf(
            R.id.widget_title,
            R.id.widget_time,
            R.id.widget_splash,
            R.id.widget_btn_record,
            R.id.widget_btn_main,
            R.id.widget_btn_tag,
            R.id.widget_btn_cancel,
            R.id.widget_btn_done,
        )

        const val KEY_WIDGET_IDS = "KEY_WIDGET_IDS"
        /**
         * Single slot for the message, start-record and tag-lockout animators. Each new one ends
         * the held animator first, and an end handler clears the slot only while the slot still
         * holds its own animator.
         */
        var animator: ValueAnimator? = null
        /**
         * Last value passed to updateTime.
         */
        var progressMillisecond = 0L

        private const val TAG = "RecordWidgetRog"
        /**
         * Each button's service action; resetWidgets turns every entry into a PendingIntent.
         */
        private val idToActionMap = mapOf(
            R.id.widget_btn_record to "WIDGET_GENERAL_RECORD_RECORD",
            R.id.widget_btn_main to "WIDGET_GENERAL_RECORD_MAIN_BTN",
            R.id.widget_btn_cancel to "WIDGET_GENERAL_RECORD_CANCEL",
            R.id.widget_btn_done to "WIDGET_GENERAL_RECORD_STOP",
            R.id.widget_btn_tag to "WIDGET_GENERAL_RECORD_TAG",
        )

        /**
         * Last state per widget id, null right after resetWidgets. mutableMapOf keeps insertion
         * order, which decides the entry that firstOrNull in updateState reads.
         */
        private val widgetStates = mutableMapOf<Int, RecorderState?>()

        /**
         * When false, updateTime sets the time text with no colour span.
         */
        var useSpannable = true

        /**
         * Joins two modifiers into one value via AndThenModifier, so both can be passed to a
         * single partiallyUpdate call.
         */
        internal infix fun ((RemoteViews) -> Unit).andThen(
            anotherModifier: (RemoteViews) -> Unit
        ): (RemoteViews) -> Unit = AndThenModifier(this, anotherModifier)

        /**
         * Picks, from a fixed list of dimension pairs, the largest panel that fits every size the
         * launcher reports for this widget, then sets the panel size and the background whose
         * shape matches it best. Nothing happens when the options carry no sizes or the list is
         * empty.
         */
        private fun setupSize(context: Context, widgetId: Int) {
            AppWidgetManager.getInstance(context)
                .getAppWidgetOptions(widgetId)
                .getParcelableArrayList<SizeF>(
                    AppWidgetManager.OPTION_APPWIDGET_SIZES,
                    SizeF::class.java,
                )
                ?.takeIf { it.isNotEmpty() }
                ?.let { widgetSizes ->
                    val portConfig = Configuration()
                        .apply { orientation = Configuration.ORIENTATION_PORTRAIT }
                        .let { context.createConfigurationContext(it) }
                        .resources
                    // These are two resource views of the same dimens, one per orientation. The
                    // fit check uses the portrait width and the landscape height, and the
                    // background match uses the landscape values.
                    val landConfig = Configuration()
                        .apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
                        .let { context.createConfigurationContext(it) }
                        .resources
                    // getDimension returns pixels, and dividing by density gives dp to compare
                    // with the dp sizes from the options; for example, 825 px at density 2.75 is
                    // 300 dp.
                    val density = context.resources.displayMetrics.density
                    // The smallest width and the smallest height over all reported sizes, so the
                    // chosen panel fits each of them. For sizes 320 x 180 and 600 x 110, they are
                    // 320 and 110.
                    val maxPortWidth = widgetSizes.minOf { it.width }
                    val maxLandHeight = widgetSizes.minOf { it.height }
                    // Order matters on ties, because maxByOrNull keeps the first pair with the
                    // highest score.
                    listOf(
                        R.dimen.widget_port212x129_land438x92_width to R.dimen.widget_port212x129_land438x92_height,
                        R.dimen.widget_port300x182_land619x130_width to R.dimen.widget_port300x182_land619x130_height,
                        R.dimen.widget_port240x146_land495x104_width to R.dimen.widget_port240x146_land495x104_height,
                        R.dimen.widget_port180x109_land371x78_width to R.dimen.widget_port180x109_land371x78_height,
                        R.dimen.widget_port150x91_land309x65_width to R.dimen.widget_port150x91_land309x65_height,
                        R.dimen.widget_port270x165_land495x94_width to R.dimen.widget_port270x165_land495x94_height, // Actual bg size
                        R.dimen.widget_port300x182_land548x104_width to R.dimen.widget_port300x182_land548x104_height,
                        R.dimen.widget_port240x146_land442x84_width to R.dimen.widget_port240x146_land442x84_height,
                        R.dimen.widget_port180x109_land332x63_width to R.dimen.widget_port180x109_land332x63_height,
                        R.dimen.widget_port150x91_land274x52_width to R.dimen.widget_port150x91_land274x52_height, // Actual bg size
                    )
                        .maxByOrNull { (widthResId, heightResId) ->
                            // Largest portrait area that fits both the portrait width and the landscape height
                            val portWidth = portConfig.getDimension(widthResId) / density
                            // With limits 320 and 110, a pair with a portrait size of 300 x 182
                            // and a landscape height of 104 fits and scores 54600. A pair with a
                            // landscape height of 130 drops to the floor score.
                            val portHeight = portConfig.getDimension(heightResId) / density
                            val landHeight = landConfig.getDimension(heightResId) / density
                            when {
                                // Float.MIN_VALUE is the smallest positive float, not a negative
                                // one, so any fitting pair with a positive area beats it. If no
                                // pair fits, all pairs tie and the first pair in the list is still
                                // chosen, so the result is never null.
                                portWidth > maxPortWidth -> Float.MIN_VALUE
                                landHeight > maxLandHeight -> Float.MIN_VALUE
                                else -> portWidth * portHeight
                            }
                        }?.let { (maxWidthResId, maxHeightResId) ->
                            val width = landConfig.getDimension(maxWidthResId) / density
                            val height = landConfig.getDimension(maxHeightResId) / density
                            // Aspect ratio of the chosen pair in landscape; for example, 495 / 94
                            // is about 5.27.
                            val widthHeightRatio = width / height
                            // Scores each background as its ratio error times twice its width
                            // error, so the score is 0 whenever either error is 0. For width 495
                            // and ratio 5.27, (495, 94) scores 0 and wins, while (438, 92) scores
                            // about 0.096 x 2 x 0.115, roughly 0.022. On a Map, minByOrNull
                            // returns the entry, hence it.value below.
                            val bgResId = mapOf(
                                SizeF(438f, 92f) to R.drawable.widget_panel_rog_port212x129_land438x92,
                                SizeF(495f, 94f) to R.drawable.widget_panel_rog_port270x165_land495x94,
                                SizeF(274f, 52f) to R.drawable.widget_panel_rog_port150x91_land274x52,
                                SizeF(371f, 78f) to R.drawable.widget_panel_rog_port150x91_land371x78,
                            )
                                .minByOrNull { (s, _) ->
                                    (1 - s.width / s.height / widthHeightRatio).absoluteValue * 2 *
                                        (1 - s.width / width).absoluteValue
                                }
                            AsusLog.d(
                                TAG,
                                "setupSize(): " +
                                    "widgetId = $widgetId, " +
                                    "maxPortWidth = $maxPortWidth, " +
                                    "maxLandHeight = $maxLandHeight, " +
                                    "set width to " +
                                    "\"${context.resources.getResourceEntryName(maxWidthResId)}\", " +
                                    "height to " +
                                    "\"${context.resources.getResourceEntryName(maxHeightResId)}\", " +
                                    "and bgResId to $bgResId.",
                            )
                            // The panel size applied is the portrait value of the chosen pair, in
                            // dp, whatever the current orientation. setBackgroundResource is
                            // invoked by name through RemoteViews.
                            partiallyUpdate(context, intArrayOf(widgetId)) { views ->
                                views.setViewLayoutWidth(
                                    R.id.widget_panel,
                                    portConfig.getDimension(maxWidthResId) / density,
                                    TypedValue.COMPLEX_UNIT_DIP,
                                )
                                views.setViewLayoutHeight(
                                    R.id.widget_panel,
                                    portConfig.getDimension(maxHeightResId) / density,
                                    TypedValue.COMPLEX_UNIT_DIP,
                                )
                                bgResId?.let { views.setInt(R.id.widget_panel, "setBackgroundResource", it.value) }
                            }
                        }
                }
        }

        /**
         * Every widget change goes through here. A fresh RemoteViews carrying only the modifier's
         * actions is merged into each widget's current views, so anything the modifier leaves
         * alone keeps its last value. widgetIds is passed through unchanged, null included.
         */
        private fun partiallyUpdate(context: Context, widgetIds: IntArray?, modifier: (RemoteViews) -> Unit) {
            AppWidgetManager.getInstance(context).let {
                RemoteViews(context.packageName, R.layout.widget).apply(modifier)
                    .also { views -> it.partiallyUpdateAppWidget(widgetIds, views) }
            }
        }

        /**
         * Ids of every placed instance of this provider; the array is empty when none is placed.
         */
        fun getAllWidgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, RecordWidgetRog::class.java))

        /**
         * Full rebuild of every widget, followed by the Idle state, zero time and enabled
         * controls. The partial updates after it land on the base views that resetWidgets has just
         * sent.
         */
        fun reset(context: Context) {
            getAllWidgetIds(context).let { widgetIds ->
                resetWidgets(context, widgetIds)
                updateState(context, RecorderState.Idle)
                updateTime(context, 0)
                enableWidget(context, true)
            }
        }

        /**
         * Gives the tag button a short press pulse, then keeps the button disabled for about a
         * second.
         */
        fun performTagAnimation(context: Context) {
            val widgetIds = getAllWidgetIds(context).takeUnless { it.isEmpty() } ?: return
            // The 80 ms pulse (1, then 0.95, then 1) is not stored in animator, so the other
            // animations never end it.
            ValueAnimator.ofFloat(1f, 0.95f, 1f)
                .apply { duration = 80 }
                .apply {
                    // Every frame is a separate partial update pushed to all widgets.
                    addUpdateListener {
                        val scale = it.animatedValue as Float
                        partiallyUpdate(context, widgetIds) { views ->
                            views.setFloat(R.id.widget_btn_tag, "setScaleX", scale)
                            views.setFloat(R.id.widget_btn_tag, "setScaleY", scale)
                        }
                    }
                }
                .apply {
                    doOnEnd {
                        // Listeners are removed first, then the scale is pinned at 1, so the
                        // button ends at full size whatever frame came last.
                        removeAllUpdateListeners()
                        partiallyUpdate(context, widgetIds) { views ->
                            views.setFloat(R.id.widget_btn_tag, "setScaleX", 1f)
                            views.setFloat(R.id.widget_btn_tag, "setScaleY", 1f)
                        }
                    }
                }
                .also { it.start() }
            // Ending the held animator runs its end handler now, for example re-enabling the tag
            // button after a previous tap, before the new lockout starts.
            animator?.end()
            // The values 0 and 1 are never read; this animator only times the lockout, with an 80
            // ms delay matching the pulse and then 1000 ms.
            animator = ValueAnimator.ofInt(0, 1)
                .apply { startDelay = 80 }
                .apply { duration = 1000 }
                .apply {
                    doOnStart {
                        // Ids are read again at start and at end, so a widget placed during the
                        // lockout is covered too.
                        partiallyUpdate(context, getAllWidgetIds(context)) { views ->
                            views.setBoolean(R.id.widget_btn_tag, "setEnabled", false)
                        }
                    }
                }
                .apply {
                    doOnEnd {
                        partiallyUpdate(context, getAllWidgetIds(context)) { views ->
                            views.setBoolean(R.id.widget_btn_tag, "setEnabled", true)
                        }
                        // A newer animator may have taken the slot, so the slot is cleared only if
                        // it still holds this one.
                        if (animator === this) animator = null
                    }
                }
                .also { it.start() }
        }

        /**
         * Sets enabled on all control views and applies EnableWidgetModifier in the same update;
         * with no widgets, nothing is sent.
         */
        fun enableWidget(context: Context, enabled: Boolean) {
            getAllWidgetIds(context).takeUnless { it.isEmpty() }?.let { widgetIds ->
                partiallyUpdate(context, widgetIds, { views: RemoteViews ->
                    ctlViewIds.forEach { views.setBoolean(it, "setEnabled", enabled) }
                } andThen EnableWidgetModifier(enabled, context))
            }
        }

        /**
         * Shows the elapsed time, with the leading zero groups in the default colour and the rest
         * in colorPrimary.
         */
        @Suppress("SameParameterValue")
        fun updateTime(
            context: Context,
            progressMillisecond: Long,
            extraModifier: ((RemoteViews) -> Unit)? = null,
        ) {
            // Stored before the empty-id check, so the value is kept even when no widget is
            // placed.
            this.progressMillisecond = progressMillisecond
            getAllWidgetIds(context).takeUnless { it.isEmpty() }?.let { widgetIds ->
                (Utils.formatDuration(progressMillisecond))
                    .let {
                        when {
                            // The longest prefix is tested first; otherwise "00:00:05" would match
                            // "00:" and be coloured from index 3. For a text such as "00:00:05"
                            // the index is 6, so only "05" is coloured; "00:12:34" gives 3 and
                            // "01:02:03" gives 0. Exactly "00:00:00" gives 8, an empty span, so
                            // nothing is coloured.
                            it.startsWith("00:00:00") -> 8
                            it.startsWith("00:00:") -> 6
                            it.startsWith("00:") -> 3
                            else -> 0
                        } to it
                    }
                    .let { (hourStartIndex, durationText) ->
                        SpannableString(durationText).also {
                            if (useSpannable)
                                // The span runs from the chosen index to the end of the text.
                                it.setSpan(
                                    ForegroundColorSpan(context.getColor(R.color.colorPrimary)),
                                    hourStartIndex,
                                    it.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                        }
                    }
                    .let { text: Spannable ->
                        // extraModifier runs after the text is set, within the same update.
                        partiallyUpdate(context, widgetIds, UpdateTimeModifier(text, extraModifier))
                    }
            }
        }

        /**
         * Pushes the look of a state to every widget. A Preparing-to-Recording switch plays the
         * start-record animation; otherwise a given message plays the message animation; otherwise
         * a plain update is sent.
         */
        fun updateState(
            context: Context,
            state: RecorderState,
            message: WidgetMessage? = null,
        ) {
            getAllWidgetIds(context).takeUnless { it.isEmpty() }
                ?.let { widgetIds ->
                    state
                        .getUiModifierByState()
                        .let { uiModifier ->
                            when {
                                // Only the first stored entry is checked. States are written for
                                // all widgets at once below, so the entries normally agree. The
                                // start animation takes priority over a message, which is then not
                                // shown.
                                widgetStates.values.firstOrNull() is RecorderState.Preparing &&
                                    state is RecorderState.Recording ->
                                    showStartRecordAnimation(context, widgetIds, uiModifier)
                                message != null ->
                                    showMessageAnimation(context, message, widgetIds, uiModifier)
                                else -> partiallyUpdate(context, widgetIds, uiModifier)
                            }
                        }
                    // Written after the choice, so the check above sees the previous state.
                    widgetIds.forEach { widgetStates[it] = state }
                }
        }

        /**
         * Idle and Preparing show the title, splash and record button; every other state shows
         * the time, main and done buttons, plus tag (Recording) or cancel (Paused).
         */
        private fun RecorderState.getUiModifierByState(): (RemoteViews) -> Unit = UiModifierByState(this)

        /**
         * Plays a 1.7 s sequence. Going by the keyframe values, the info title and image fade out
         * by 0.8 s, the splash pops and fades, and the title and record button are fully visible
         * again at the end.
         */
        private fun showMessageAnimation(
            context: Context,
            message: WidgetMessage,
            widgetIds: IntArray,
            uiModifier: (RemoteViews) -> Unit,
        ) {
            // Seconds. Each AnimateProperty turns its times into fractions of this value, and the
            // animator duration below is the same value in ms (1700), so the two must change
            // together.
            val duration = 1.7f
            val listOfProperties = listOf(
                AnimateProperty(
                    listOf(
                        R.id.widget_info_title,
                        R.id.widget_info_image,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.5f, 1f, // 0s -> 0.500s, 0% to 100%, alpha: 1 -> 1
                        0.8f, 0f, // 0.500s -> 0.800s, 0% to 100%, alpha: 1 -> 0
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_info_image,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.5f, 1f, // 0s -> 0.500s, 0% to 100%, scale: 1 -> 1
                        0.8f, 0.9f, // 0.500s -> 0.800s, 0% to 100%, scale: 1 -> 0.9
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_title,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        1.2f, 0f, // 0s -> 1.200s, 0% to 100%, alpha: 1 -> 0
                        1.7f, 1f, // 1.200s -> 1.700s, 0% to 100%, alpha: 0 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_record,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.7f, 0f, // 0s -> 0.700s, 0% to 100%, alpha: 1 -> 0
                        1.7f, 1f, // 0.700s -> 1.700s, 0% to 100%, alpha: 0 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_record,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.7f, 1f, // 0s -> 0.700s, 0% to 100%, scale: 1 -> 1
                        1.0f, 1.3f, // 0.700s -> 1.000s, 0% to 100%, scale: 1 -> 1.3
                        1.3f, 1f, // 1.000s -> 1.300s, 0% to 100%, scale: 1.3 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_splash,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.699f, 0f, // 0s -> 0.699s, 0% to 100%, alpha: 0 -> 0
                        0.7f, 1f, // 0.699s -> 0.700s, 0% to 100%, alpha: 0 -> 1
                        1.2f, 0f, // 0.700s -> 1.200s, 0% to 100%, alpha: 1 -> 0
                        1.7f, 1f, // 1.200s -> 1.700s, 0% to 100%, alpha: 0 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_splash,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.7f, 1f, // 0s -> 0.700s, 0% to 100%, scale: 1 -> 1
                        1.2f, 1.6f, // 0.700s -> 1.200s, 0% to 100%, scale: 1 -> 1.6
                        1.7f, 1f, // 1.200s -> 1.700s, 0% to 100%, scale: 1.6 -> 1
                    ),
                ),
            )
            val exceptPropertyIds = setOf(
                R.id.widget_click_blocker,
                R.id.widget_info_title,
                R.id.widget_info_image,
            )

            // end() runs the previous animator's end handler at once while the slot still holds
            // it, so that handler clears the slot before the new animator is stored.
            animator?.end()
            // One ValueAnimator drives every property, with each holder kept under its own name.
            animator = listOfProperties
                .map { it.asValuesHolder() }
                .let { ValueAnimator.ofPropertyValuesHolder(*it.toTypedArray()) }
                .apply { setDuration((duration * 1000).toLong()) }
                .apply {
                    addUpdateListener {
                        // Every frame becomes one partial update, built from the property list and
                        // this animator.
                        partiallyUpdate(context, widgetIds, MessageAnimationModifier(listOfProperties, this))
                    }
                }
                .apply {
                    doOnStart {
                        // At start, the state's UI modifier and the message setup go out in one
                        // update, so the new state layout and the message appear together.
                        partiallyUpdate(context, widgetIds, uiModifier andThen
                            MessageAnimationAndThenModifier(exceptPropertyIds, context, message, listOfProperties))
                    }
                }
                .apply {
                    doOnEnd {
                        // The final update goes out before the slot is cleared.
                        partiallyUpdate(context, widgetIds,
                            MessageAnimationPartialUpdate(exceptPropertyIds, listOfProperties))
                        if (animator === this) animator = null
                    }
                }
                .apply { start() }
        }

        /**
         * Plays a 1.1 s change from the idle look to the recording look. Going by the keyframes,
         * the title, record button and splash fade out while the time and main button swap in, and
         * tag and done grow in from 0.8 s, with done ending at alpha 0.3.
         */
        private fun showStartRecordAnimation(
            context: Context,
            widgetIds: IntArray,
            uiModifier: (RemoteViews) -> Unit,
        ) {
            // The same coupling as in the message animation applies: 1.1 s here and 1100 ms below.
            val duration = 1.1f
            val listOfProperties = listOf(
                AnimateProperty(
                    listOf(
                        R.id.widget_title,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.2f, 1f, // 0s -> 0.200s, 0% to 100%, alpha: 1 -> 1
                        0.6f, 0f, // 0.200s -> 0.600s, 0% to 100%, alpha: 1 -> 0
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_time,
                        R.id.widget_btn_main,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.6f, 0f, // 0s -> 0.600s, 0% to 100%, alpha: 1 -> 0
                        0.8f, 1f, // 0.600s -> 0.800s, 0% to 100%, alpha: 0 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_record,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.0f, 1f, // 0s -> 0.000s, 0% to 100%, alpha: 0 -> 1
                        0.7f, 0f, // 0.000s -> 0.700s, 0% to 100%, alpha: 1 -> 0
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_record,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.0f, 1f, // 0s -> 0.000s, 0% to 100%, scale: 0 -> 1
                        0.25f, 1.3f, // 0.000s -> 0.250s, 0% to 100%, scale: 1 -> 1.3
                        0.5f, 1f, // 0.250s -> 0.500s, 0% to 100%, scale: 1.3 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_splash,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.0f, 1f, // 0s -> 0.000s, 0% to 100%, alpha: 0 -> 1
                        0.45f, 0f, // 0.000s -> 0.450s, 0% to 100%, alpha: 1 -> 0
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_splash,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.0f, 1f, // 0s -> 0.000s, 0% to 100%, scale: 0 -> 1
                        0.4f, 1.6f, // 0.000s -> 0.400s, 0% to 100%, scale: 1 -> 1.6
                        0.6f, 1f, // 0.400s -> 0.600s, 0% to 100%, scale: 1.6 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_tag,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.8f, 0f, // 0s -> 0.800s, 0% to 100%, alpha: 1 -> 0
                        0.95f, 1f, // 0.800s -> 0.950s, 0% to 100%, alpha: 0 -> 1
                    ),
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_done,
                    ),
                    listOf("setAlpha"),
                    duration,
                    listOf(
                        0.8f, 0f, // 0s -> 0.800s, 0% to 100%, alpha: 0 -> 0
                        0.95f, 0.3f, // 0.800s -> 0.950s, 0% to 100%, alpha: 0 -> 0.3
                    ),
                    defaultValue = 0.3f,
                ),
                AnimateProperty(
                    listOf(
                        R.id.widget_btn_tag,
                        R.id.widget_btn_done,
                    ),
                    listOf("setScaleX", "setScaleY"),
                    duration,
                    listOf(
                        0.8f, 0f, // 0s -> 0.800s, 0% to 100%, scale: 0 -> 0
                        1.1f, 1f, // 0.800s -> 1.100s, 0% to 100%, scale: 0 -> 1
                    ),
                ),
            )
            val exceptPropertyIds = setOf(
                R.id.widget_click_blocker,
                R.id.widget_title,
                R.id.widget_splash,
                R.id.widget_btn_record,
            )

            // Ends any running animation first, including a tag lockout, which re-enables the tag
            // button through its own end handler.
            animator?.end()
            animator = listOfProperties
                .map { it.asValuesHolder() }
                .let { ValueAnimator.ofPropertyValuesHolder(*it.toTypedArray()) }
                .apply { setDuration((duration * 1000).toLong()) }
                .apply {
                    addUpdateListener {
                        // Per-frame update from this animator's current values.
                        partiallyUpdate(context, widgetIds, StartRecordAnimationFrameUpdate(listOfProperties, this))
                    }
                }
                .apply {
                    doOnStart {
                        // The recording layout and the start-frame setup go out in one update.
                        partiallyUpdate(context, widgetIds, uiModifier andThen
                            StartRecordAnimationAndThenModifier(exceptPropertyIds, listOfProperties))
                    }
                }
                .apply {
                    doOnEnd {
                        partiallyUpdate(context, widgetIds,
                            StartRecordAnimationPartialUpdate(exceptPropertyIds, listOfProperties))
                        // The slot is cleared only if no newer animator replaced this one.
                        if (animator === this) animator = null
                    }
                }
                .apply { start() }
        }

        /**
         * The only full update. It replaces each widget's views with the base layout, wires every
         * button, clears the stored states and sizes each panel.
         */
        private fun resetWidgets(context: Context, appWidgetIds: IntArray) {
            RemoteViews(context.packageName, R.layout.widget)
                .apply {
                    for ((k, v) in idToActionMap) {
                        // Every intent carries the whole id array, not only the id of the widget
                        // tapped.
                        val intent = Intent(context, SoundRecorderService::class.java)
                            .setAction(v)
                            .putExtra(KEY_WIDGET_IDS, appWidgetIds)

                        // All of the Intents are sent to Service to handle
                        val pendingIntent =
                            PendingIntent.getForegroundService(
                                context, 0, intent,
                                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            )
                        // All these PendingIntents use request code 0, yet they stay distinct
                        // because PendingIntent matching compares actions. Extras are not
                        // compared, so FLAG_UPDATE_CURRENT puts the latest id array into the
                        // intent for every widget.
                        setOnClickPendingIntent(k, pendingIntent)
                    }
                }
                .also {
                    // The click blocker gets its own PendingIntent, an immutable broadcast to this
                    // package.
                    it.setOnClickPendingIntent(
                        R.id.widget_click_blocker,
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            Intent("WIDGET_DUMMY")
                                .setPackage(context.packageName),
                            PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
                .also {
                    // This replaces rather than merges, so earlier partial changes are lost and
                    // must be sent again, as reset does.
                    AppWidgetManager.getInstance(context)
                        .updateAppWidget(appWidgetIds, it)
                }
                .also {
                    appWidgetIds.forEach {
                        // Null marks no known state, so the next updateState cannot count as
                        // leaving Preparing.
                        widgetStates[it] = null
                        // Sizing runs after the full update, so its partial update lands on the
                        // new views instead of being replaced by them.
                        setupSize(context, it)
                    }
                }
        }

    }

}
