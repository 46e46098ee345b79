package com.teltario.soundrecorder.common.utils

import android.app.Activity
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.telecom.TelecomManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorRes
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import java.util.Locale

/**
 * Small shared helpers of the app: time formatting, log shortening, users and packages, network,
 * wake locks and a few view helpers.
 */
object Utils {
    private const val TAG = "Utils"

    /** Uids per Android user (UserHandle.PER_USER_RANGE). */
    private const val PER_USER_RANGE = 100000

    /** Texts longer than this are shortened by [abbr]. */
    private const val ABBR_MAX = 20

    private const val DIALER_PACKAGE = "com.teltario.dialer"

    private val wakeLocks = HashMap<String, PowerManager.WakeLock>()

    /** Milliseconds as zero-padded HH:MM:SS; fractions of a second are dropped. */
    fun formatDuration(millis: Long): String {
        val totalSec = millis / 1000
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
            totalSec / 3600, totalSec / 60 % 60, totalSec % 60)
    }

    fun formatDuration(millis: Int): String = formatDuration(millis.toLong())

    /** Milliseconds as MM:SS, with the hours in front (H:MM:SS) only from one hour up. */
    fun formatDurationFromMinute(millis: Long): String {
        val totalSec = millis / 1000
        val hour = totalSec / 3600
        return if (hour > 0) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", hour, totalSec / 60 % 60, totalSec % 60)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", totalSec / 60, totalSec % 60)
        }
    }

    /**
     * Shortens a text for the log: a long text shows only its head and its length, so transcripts,
     * summaries and keys are never written out whole.
     */
    fun abbr(text: String): String {
        return if (text.length <= ABBR_MAX) text else "${text.take(ABBR_MAX)}…(${text.length})"
    }

    /** Every key and value of the bundle, for the log. */
    fun contentString(bundle: Bundle): String {
        return bundle.keySet().joinToString(", ", "{", "}") { key ->
            @Suppress("DEPRECATION")
            "$key=${bundle.get(key)}"
        }
    }

    /** Unbinds, ignoring a connection that is not (or no longer) bound. */
    fun tryUnbindService(context: Context, connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
            AsusLog.w(TAG, "tryUnbindService(): $e")
        }
    }

    /** The package's info, or null when it is not installed. */
    fun tryPackageInfo(context: Context, packageName: String): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** The Android user this process runs as. */
    fun getCurrentUserId(): Int = Process.myUid() / PER_USER_RANGE

    fun isNotRunInSameUserId(userId: Int): Boolean = userId != getCurrentUserId()

    /** The handle of the given user, or null when it cannot be had. */
    @Suppress("UNUSED_PARAMETER")
    fun getUserHandleById(context: Context, userId: Int): UserHandle? {
        return try {
            UserHandle.getUserHandleForUid(userId * PER_USER_RANGE)
        } catch (e: Exception) {
            AsusLog.e(TAG, "getUserHandleById($userId): $e")
            null
        }
    }

    /** Whether this process runs in the private space profile; false where that can't be told. */
    fun isRunInPrivateSpace(context: Context): Boolean {
        return try {
            context.getSystemService(UserManager::class.java)?.isPrivateProfile == true
        } catch (e: Throwable) {
            false
        }
    }

    fun checkHasNetwork(context: Context): Boolean {
        val capabilities = activeNetworkCapabilities(context) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** True when the only network is a mobile one (no Wi-Fi or Ethernet). */
    fun checkHasMobileNetworkOnly(context: Context): Boolean {
        val capabilities = activeNetworkCapabilities(context) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun activeNetworkCapabilities(context: Context): NetworkCapabilities? {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
            cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
        } catch (e: Exception) {
            AsusLog.e(TAG, "activeNetworkCapabilities(): $e")
            null
        }
    }

    /** Acquires (true) or releases (false) the partial wake lock held under the tag. */
    fun handlePartialWakeLock(context: Context, tag: String, acquire: Boolean) {
        synchronized(wakeLocks) {
            if (acquire) {
                if (wakeLocks[tag]?.isHeld == true) return
                val pm = context.getSystemService(PowerManager::class.java) ?: return
                wakeLocks[tag] = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } else {
                wakeLocks.remove(tag)?.takeIf { it.isHeld }?.release()
            }
        }
    }

    fun isAsusDefaultDialer(context: Context): Boolean {
        return try {
            DIALER_PACKAGE == context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
        } catch (e: Exception) {
            false
        }
    }

    /** Whether the package is a system app in the privileged partition. */
    fun isPrivileged(context: Context, packageName: String): Boolean {
        return try {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            info.flags and ApplicationInfo.FLAG_SYSTEM != 0 && info.isPrivilegedApp
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Reads the text as HTML (newlines kept as line breaks) and makes the first occurrence of each
     * given text a link that runs its action.
     */
    fun createClickableSpanWithText(
        text: String,
        isUnderlineEnabled: Boolean,
        clickRangeList: List<Pair<String, () -> Unit>>,
    ): Spanned {
        val spanned = SpannableStringBuilder(
            HtmlCompat.fromHtml(text.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY)
        )
        for ((clickText, action) in clickRangeList) {
            val start = spanned.indexOf(clickText)
            if (clickText.isEmpty() || start < 0) continue
            spanned.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = action()

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = isUnderlineEnabled
                }
            }, start, start + clickText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spanned
    }

    /** The status bar is hidden in landscape (outside multi-window) and shown otherwise. */
    fun updateStatusBarVisibility(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (landscape && !activity.isInMultiWindowMode) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    /** Tints every layer of the animation with the colour. */
    fun changeLayersColor(view: LottieAnimationView, @ColorRes colorRes: Int) {
        val filter = PorterDuffColorFilter(view.context.getColor(colorRes), PorterDuff.Mode.SRC_ATOP)
        view.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, LottieValueCallback(filter))
    }

    /** Enables or disables the view and everything under it. */
    fun enableViewHierarchy(view: View, enable: Boolean) {
        view.isEnabled = enable
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) enableViewHierarchy(view.getChildAt(i), enable)
        }
    }

    /**
     * Calls the listener each time the soft keyboard shows or hides, until the owner is
     * destroyed.
     */
    fun addOnKeyboardVisibilityListener(view: View, owner: LifecycleOwner, listener: (Boolean) -> Unit) {
        var visible = false
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val now = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            if (now != visible) {
                visible = now
                listener(now)
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        })
    }
}
