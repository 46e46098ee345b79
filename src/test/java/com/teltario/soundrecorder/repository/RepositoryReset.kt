package com.teltario.soundrecorder.repository

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.FileObserver
import android.os.Looper
import com.teltario.soundrecorder.common.recorder.RecordFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.reflect.Field

/**
 * Test support. The database, its manager and the repositories' companions are process-wide
 * singletons, while Robolectric gives every test a new application and new storage folders.
 * [reset] drops the singletons of the previous test and binds the repositories to a new manager
 * for [context], which starts its start-up work at once.
 */
object RepositoryReset {

    fun reset(context: Context): MyDatabaseManager {
        (staticField(MyDatabaseManager::class.java, "instance").get(null) as MyDatabaseManager?)?.let { old ->
            @Suppress("UNCHECKED_CAST")
            (field(old.javaClass, "fileObservers").get(old) as List<FileObserver>).forEach { it.stopWatching() }
            (field(old.javaClass, "ioScope").get(old) as CoroutineScope).cancel()
        }
        staticField(MyDatabaseManager::class.java, "instance").set(null, null)
        (staticField(MyDatabase::class.java, "instance").get(null) as MyDatabase?)?.close()
        staticField(MyDatabase::class.java, "instance").set(null, null)

        val manager = MyDatabaseManager.getInstance(context)
        putStatic(RecordingRepository.Companion::class.java, "delegate", manager)
        for (companion in listOf(TranscriptRepository.Companion::class.java, SummaryRepository.Companion::class.java, SpeakerIdRepository.Companion::class.java)) {
            putStatic(companion, "databaseManager\$delegate", lazyOf(manager))
        }
        return manager
    }

    /** All-files access (what Environment.isExternalStorageManager() reads) given or taken. */
    fun storageAccess(app: Application, granted: Boolean) {
        // Environment.isExternalStorageManager() reads the first external volume.
        ShadowEnvironment.addExternalDir("external")
        app.getSystemService(AppOpsManager::class.java)!!.setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
    }

    /** An audio file of [durationMs] in the internal Recordings folder of [folder]. */
    fun audio(folder: RecordFolder, name: String, durationMs: Int, lastModified: Long = 1_000_000): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), folder.folderName)
        dir.mkdirs()
        val file = File(dir, name)
        file.writeBytes(ByteArray(1600))
        file.setLastModified(lastModified)
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(file.path), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString()
        )
        return file
    }

    fun awaitThat(message: String, done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(message, done())
    }

    private fun field(type: Class<*>, name: String): Field =
        type.getDeclaredField(name).apply { isAccessible = true }

    private fun staticField(type: Class<*>, name: String): Field =
        (type.declaredFields.firstOrNull { it.name == name } ?: type.enclosingClass.getDeclaredField(name))
            .apply { isAccessible = true }

    /** Static final fields cannot be set through reflection. */
    private fun putStatic(type: Class<*>, name: String, value: Any) {
        val target = type.declaredFields.firstOrNull { it.name == name }
            ?: (type.enclosingClass ?: type.declaringClass).getDeclaredField(name)
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        unsafe.putObject(unsafe.staticFieldBase(target), unsafe.staticFieldOffset(target), value)
    }
}
