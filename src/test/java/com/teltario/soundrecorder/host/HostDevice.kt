package com.teltario.soundrecorder.host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioRecord
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.TextView
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.billing.BillingServiceStandIn
import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.semanticservice.SemanticServiceStandIn
import com.teltario.settings.SettingsAppStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.teltario.soundrecorder.voip.VoipCallObserver

/**
 * The host's part: what the device does around the app, played by Robolectric. It starts the
 * manifest's launcher, starts and binds the app's own services when the app asks, brings up the
 * activities the app starts, and stands for the microphone (a WAV file or silence), the audio
 * encoder (PCM passes through, so a recording holds its samples) and the media player. It lives with
 * the tests; nothing of it is in the app.
 */
class HostDevice(val app: Application) {
    val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    val top: Activity? get() = activities.lastOrNull()?.get()

    /** The last screen of another app (a system settings page) the app opened. */
    var outsideScreen: Intent? = null

    /** All-files access (what Environment.isExternalStorageManager() reads), given or taken by the user. */
    fun allFilesAccess(granted: Boolean) {
        ShadowEnvironment.addExternalDir("external")
        app.getSystemService(android.app.AppOpsManager::class.java)!!.setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (granted) android.app.AppOpsManager.MODE_ALLOWED else android.app.AppOpsManager.MODE_IGNORED
        )
    }

    /** The user comes back from another app's screen: the top activity resumes. */
    fun backFromOutside() {
        val screen = outsideScreen ?: return
        outsideScreen = null
        activities.lastOrNull()?.let { runCatching { it.pause().resume() } }
        // A screen started for a result answers when the user leaves it with the back key.
        top?.let { runCatching { shadowOf(it).receiveResult(screen, Activity.RESULT_CANCELED, null) } }
        pump()
    }

    /** The permissions the app asked for in the platform's last permission dialog. */
    var askedPermissions: Array<String> = emptyArray()
        private set

    /**
     * The user answers what waits for an answer: the Settings app's question about drawing over other
     * apps, the settings page the app opened (all-files access, drawing over other apps, or the app's
     * info page, where the user turns on the permissions the app asked for), or the platform's
     * permission dialog, whose answer reaches the activity that asked as the platform sends it.
     */
    fun answer(allow: Boolean) {
        settingsApp?.takeIf { it.pendingOverlayRequest != null }?.let {
            ShadowSettings.setCanDrawOverlays(allow)
            it.answerOverlayRequest(app, allow)
            return pump()
        }
        val screen = outsideScreen ?: error("no permission was requested")
        when (screen.action) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION -> allFilesAccess(allow)
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> ShadowSettings.setCanDrawOverlays(allow)
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> if (allow) shadowOf(app).grantPermissions(*askedPermissions)
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                outsideScreen = null
                val names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
                askedPermissions = names
                if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
                top?.let { shadowOf(it).receiveResult(screen, Activity.RESULT_OK, answer) }
                return pump()
            }
            else -> error("no permission was requested")
        }
        backFromOutside()
    }

    init {
        // A device with room to record, whose user has not yet given the app all-files access.
        allFilesAccess(false)
        for (dir in listOf(Environment.getExternalStorageDirectory(), Environment.getDataDirectory(), app.filesDir) +
            listOf(Environment.DIRECTORY_RECORDINGS, Environment.DIRECTORY_MUSIC).map { Environment.getExternalStoragePublicDirectory(it) }) {
            ShadowStatFs.registerStats(dir, 1_000_000, 500_000, 500_000)
        }
        microphone(null)
        for (mime in listOf(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_AMR_NB, MediaFormat.MIMETYPE_AUDIO_AMR_WB)) {
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                }

                override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    encodedFormat = format
                }
            }))
        }
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(durationOf(source), 0) }
        // On Wi-Fi with internet, as a phone at home.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The platform's storage permission group, with the label its permission screens show.
        shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            name = "android.permission-group.STORAGE"
            nonLocalizedLabel = "Files and media"
        })
        bindOwnServices()
    }

    /** The microphone takes its input from this WAV file (16-bit PCM), then hears silence. */
    fun microphone(wav: File?) {
        // The host asks for the source at every read: each AudioRecord keeps its own, so its input goes on.
        val sources = java.util.WeakHashMap<AudioRecord, WavSource>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { WavSource(wav, record) } } }
    }

    /** Starts the app as the launcher does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest declares no launcher activity")
        startActivity(intent)
        pump()
        return top!!
    }

    @Suppress("UNCHECKED_CAST")
    fun startActivity(intent: Intent) {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            // Another app's screen that answers its caller at once (the AI model hub's model request).
            val answer = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { answeringScreens[ComponentName(it.packageName, it.name)] }
            if (answer != null) {
                top?.let { shadowOf(it).receiveResult(intent, answer(intent), null) }
                return
            }
            println("host: another app's screen: $intent")
            outsideScreen = intent
            return
        }
        activities.lastOrNull()?.let { runCatching { it.pause().stop() } }
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).create()
        // An activity that finishes in onCreate is never shown.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        activities += controller
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(name: String, intent: Intent): ServiceController<out Service> =
        services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }

    /** A bound service of the app is created when first bound, as the device would; here, at start. */
    private fun bindOwnServices() {
        // A service of an app that is not installed answers no call.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("absent.app", "absent.app.Service"), android.os.Binder())
        // Unbinding does not call onServiceDisconnected on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // The vendor's system UI service is not on this device: binding to it fails, as on a stock one.
        shadowOf(app).declareComponentUnbindable(
            ComponentName("com.android.systemui", "com.teltario.systemui.statusbar.notification.AsusNotificationService")
        )
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services ?: return
        for (info in declared) {
            if (info.permission != null && info.permission != "android.permission.FOREGROUND_SERVICE") continue
            val intent = Intent().setClassName(app, info.name)
            runCatching {
                val binder = service(info.name, intent).get().onBind(intent)
                if (binder != null) {
                    val component = ComponentName(app, info.name)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
                }
            }.onFailure { println("host: service ${info.name} not bound: $it") }
        }
    }

    /** Runs what is due on the main thread, and starts the services and activities the app asked for. */
    fun pump() {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            var progressed = false
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val name = intent.component?.className
                if (name != null && intent.component?.packageName == app.packageName) {
                    service(name, intent).withIntent(intent).startCommand(0, ++startId)
                }
                progressed = true
            }
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                startActivity(started)
                progressed = true
            }
            if (bindNotificationListeners()) progressed = true
            val finished = activities.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
                finished.forEach { runCatching { it.pause().stop().destroy() } }
                activities.removeAll(finished.toSet())
                activities.lastOrNull()?.let { runCatching { it.restart().resume() } }
                progressed = true
            }
            if (!progressed) return
        }
    }

    /** The system binds the app's notification listeners that the user (or the Settings app) turned on. */
    private fun bindNotificationListeners(): Boolean {
        val enabled = Settings.Secure.getString(app.contentResolver, SettingsAppStandIn.ENABLED_LISTENERS) ?: return false
        var bound = false
        for (component in enabled.split(':').mapNotNull { ComponentName.unflattenFromString(it) }) {
            if (component.packageName != app.packageName || component.className in services) continue
            val intent = Intent(NotificationListenerService.SERVICE_INTERFACE).setComponent(component)
            val listener = service(component.className, intent).get() as NotificationListenerService
            listener.onBind(intent)
            listener.onListenerConnected()
            bound = true
        }
        return bound
    }

    /** The session ends: the app's activities and services are destroyed, as when the device shuts down. */
    fun shutdown() {
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits [ms] of real time, running the main thread's due work as the clock goes. */
    fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(10)
            // The device's clock keeps up with real time, however long the due work took.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
        }
        pump()
    }

    val dialogs: List<Dialog> get() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The shown popup windows (a popup menu, a spinner's list), the newest first. */
    val popups: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.filter {
            (it.layoutParams as? WindowManager.LayoutParams)?.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW && it.isShown
        }.reversed()

    /** The shown windows, the top one first: popups, dialogs, then the top activity. */
    private fun roots(): List<View> = popups + dialogs.reversed().mapNotNull { it.window?.decorView } + listOfNotNull(top?.window?.decorView)

    /** The [nth] shown view (from 1) with this id name: in popups first, then the top dialog, then the top activity. */
    fun find(idName: String, nth: Int = 1): View? {
        // The app's own id, or the platform's (an alert dialog's button1).
        val ids = listOf(app.packageName, "android").map { app.resources.getIdentifier(idName, "id", it) }.filter { it != 0 }
        if (ids.isEmpty()) return null
        return shown(nth) { it.id in ids }
    }

    /** The [nth] shown view (from 1) that [matches], in the top window first. */
    private fun shown(nth: Int = 1, matches: (View) -> Boolean): View? {
        var left = nth
        for (root in roots()) {
            walk(root) { v -> if (v.isShown && matches(v) && --left == 0) return v }
        }
        return null
    }

    /**
     * The shown view whose text (or content description) is [text], looked for as [find] does; when
     * none shows, the top window's lists are scrolled down to it, as a person does.
     */
    fun findText(text: String): View? {
        fun shown(): View? = shown { shownText(it) == text }
        shown()?.let { return it }
        val lists = ArrayList<View>()
        roots().firstOrNull()?.let { root -> walk(root) { v -> if (v.isShown && v.canScrollVertically(1)) lists += v } }
        for (list in lists) {
            while (list.canScrollVertically(1)) {
                list.scrollBy(0, list.height / 2)
                pump()
                shown()?.let { return it }
            }
        }
        return null
    }

    /** What the screen shows: the visible views with an id or a text, of the top activity and dialogs. */
    fun describe(): String = buildString {
        top?.let { append("activity ${it.javaClass.simpleName}\n"); describe(it.window.decorView, this) }
        dialogs.forEach { d -> append("dialog ${d.javaClass.simpleName}\n"); d.window?.decorView?.let { describe(it, this) } }
        popups.forEach { append("popup\n"); describe(it, this) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).allNotifications.forEach { n ->
            val title = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
            val text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
            val actions = n.actions?.joinToString { it.title } ?: ""
            append("notification \"$title\" \"${text ?: ""}\" actions [$actions]\n")
            // A custom notification: its own views, as the shade shows them.
            (n.bigContentView ?: n.contentView)?.let { views ->
                runCatching { views.apply(app, FrameLayout(app)) }.getOrNull()?.let { describe(it, this, detached = true) }
            }
        }
    }

    private fun describe(root: View, out: StringBuilder, detached: Boolean = false) = walk(root) { v ->
        if (if (detached) v.visibility != View.VISIBLE else !v.isShown) return@walk
        val name = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = shownText(v)
        if (name == null && text == null) return@walk
        out.append("  ").append(name ?: "-").append(' ').append(v.javaClass.simpleName)
        text?.let { out.append(" \"").append(it.replace('\n', ' ')).append('"') }
        if (!v.isEnabled) out.append(" disabled")
        if (v is Checkable && (v !is com.google.android.material.button.MaterialButton || v.isCheckable)) out.append(if (v.isChecked) " checked" else " unchecked")
        out.append('\n')
    }

    /** A tap on a view lands on it or on the nearest ancestor that takes it: a list's row, or a clickable view. */
    fun tap(view: View) {
        var v = view
        while (true) {
            val parent = v.parent as? View
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                break
            }
            if (v.isClickable) {
                v.performClick()
                break
            }
            v = parent ?: error("nothing takes a tap there")
        }
        pump()
    }

    private fun shownText(v: View): String? =
        (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() } ?: v.contentDescription?.toString()

    private inline fun walk(root: View, visit: (View) -> Unit) {
        val stack = ArrayDeque<View>().apply { add(root) }
        while (stack.isNotEmpty()) {
            val v = stack.removeFirst()
            visit(v)
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) stack.addFirst(v.getChildAt(i))
        }
    }

    /** Draws the top activity and, over it, the shown dialogs. */
    fun screenshot(file: File) {
        val decor = top?.window?.decorView ?: return
        val w = decor.width.coerceAtLeast(1)
        val h = decor.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        for (d in dialogs) {
            val view = d.window?.decorView ?: continue
            if (view.width == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            }
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((w - view.width) / 2f, (h - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps a posted notification's action by its title, or a button of its custom view by id name. */
    fun tapNotification(name: String): Boolean {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(nm).allNotifications) {
            n.actions?.firstOrNull { it.title.toString().equals(name, ignoreCase = true) }?.let {
                it.actionIntent.send()
                pump()
                return true
            }
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            for (views in listOfNotNull(n.contentView, n.bigContentView)) {
                val parent = FrameLayout(app)
                val view = runCatching { views.apply(app, parent) }.getOrNull() ?: continue
                view.findViewById<View>(id)?.let {
                    it.performClick()
                    pump()
                    return true
                }
            }
        }
        return false
    }

    private fun durationOf(source: DataSource): Int =
        durationOf(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String)

    /** The microphone: samples of a WAV file, resampled to the recorder's rate, then silence; paced in real time. */
    class WavSource(wav: File?, record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private val rate = record.sampleRate
        private val channels = record.channelCount
        private val samples: ShortArray = wav?.let { resample(it, rate) } ?: ShortArray(0)
        private var position = 0
        private var started = 0L
        private var delivered = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            pace(sizeInShorts / channels)
            for (i in 0 until sizeInShorts) {
                val frame = position + i / channels
                audioData[offsetInShorts + i] = if (frame < samples.size) samples[frame] else 0
            }
            position += sizeInShorts / channels
            return sizeInShorts
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val shorts = ShortArray(sizeInBytes / 2)
            readInShortArray(shorts, 0, shorts.size, isBlocking)
            ByteBuffer.wrap(audioData, offsetInBytes, shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts)
            return shorts.size * 2
        }

        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            val bytes = ByteArray(sizeInBytes)
            readInByteArray(bytes, 0, sizeInBytes, isBlocking)
            buffer.put(bytes)
            return sizeInBytes
        }

        /** A microphone gives its frames no faster than real time. */
        private fun pace(frames: Int) {
            // Reads that start again after a pause (nobody read) go on from now: a microphone keeps no backlog.
            val now = System.nanoTime()
            if (started == 0L || now - (started + delivered * 1_000_000_000L / rate) > 200_000_000L) {
                started = now
                delivered = 0
            }
            delivered += frames
            val due = started + delivered * 1_000_000_000L / rate
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }

        private fun resample(file: File, to: Int): ShortArray {
            val (from, channels, dataBytes) = readWavHeader(file) ?: error("$file is not a 16-bit PCM WAV file")
            val bytes = file.readBytes()
            val data = ByteBuffer.wrap(bytes, bytes.size - dataBytes, dataBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val mono = ShortArray(dataBytes / 2 / channels) { i -> data.get(i * channels) }
            val out = ShortArray((mono.size.toLong() * to / from).toInt())
            for (i in out.indices) {
                val x = i.toDouble() * from / to
                val a = x.toInt().coerceAtMost(mono.size - 1)
                val b = (a + 1).coerceAtMost(mono.size - 1)
                out[i] = (mono[a] + (mono[b] - mono[a]) * (x - a)).toInt().toShort()
            }
            return out
        }
    }

    companion object {
        /** The vendor's Settings app, as [installOtherApps] installed it. */
        var settingsApp: SettingsAppStandIn? = null

        /** The format the last encoder was configured with: recordings are that PCM, passed through. */
        @Volatile
        private var encodedFormat: MediaFormat? = null

        /** (sample rate, channels) of the 16-bit PCM a recording holds: the encoder's format. */
        fun recordedFormat(): Pair<Int, Int> = encodedFormat.let {
            (it?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100) to (it?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1)
        }

        /** A recording holds 16-bit PCM at the encoder's format (a WAV file: its own header's). */
        fun durationOf(path: String): Int {
            val file = File(path.removePrefix("file://"))
            if (!file.isFile) return 0
            readWavHeader(file)?.let { (rate, channels, dataBytes) -> return (dataBytes * 1000L / (rate * channels * 2)).toInt() }
            val (rate, channels) = recordedFormat()
            return (file.length() * 1000L / (rate * channels * 2)).toInt()
        }

        /**
         * The other apps the program talks to, as the device has them: the AI model hub, the chatbot
         * backend (no points: unpaid), the semantic service (English downloaded), the billing service
         * (unpaid), MediaStore, and the raw audio decoder. Installed before the device starts; a test
         * may install its own instead.
         */
        fun installOtherApps(app: Application) {
            AiModelHubForSummaries.install()
            ChatbotBackendStandIn().install(app)
            SemanticServiceStandIn("en").install(app)
            RecordingDecoderStandIn.install()
            MediaStoreStandIn.install()
            settingsApp = SettingsAppStandIn().install(app)
            val billing = Intent("com.teltario.billing.IAsusBillingService").setPackage("com.teltario.instanttranslationservice")
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                billing, ComponentName(billing.`package`!!, BillingServiceStandIn::class.java.name),
                Robolectric.buildService(BillingServiceStandIn::class.java).create().get().onBind(billing)
            )
        }

        /** (sample rate, channels, data bytes) of a 16-bit PCM WAV file whose data chunk ends the file, else null. */
        fun readWavHeader(file: File): Triple<Int, Int, Int>? {
            val head = ByteArray(minOf(file.length(), 4096L).toInt())
            file.inputStream().use { it.read(head) }
            if (head.size < 44 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return null
            val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            var rate = 0
            var channels = 0
            while (at + 8 <= head.size) {
                val id = String(head, at, 4)
                val size = b.getInt(at + 4)
                if (id == "fmt ") {
                    channels = b.getShort(at + 10).toInt()
                    rate = b.getInt(at + 12)
                }
                if (id == "data") return Triple(rate, channels, minOf(size.toLong(), file.length() - at - 8).toInt())
                at += 8 + size
            }
            return null
        }
    }
}

/**
 * The audio service tells that [pkg] asked for the audio [mode]. It sends as the system, which holds
 * MODIFY_AUDIO_ROUTING; in this host the app's process sends, so the app must hold it too.
 */
fun Application.audioServiceSetsMode(pkg: String, mode: Int) = sendBroadcast(
    Intent(VoipCallObserver.ACTION_AUDIO_STATE)
        .putExtra("callingPackage", pkg)
        .putExtra("requestedMode", mode)
        .putExtra("mode", mode)
        .putExtra("userId", 0)
)
