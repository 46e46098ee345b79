/*
 * Streams 16 kHz 16-bit mono audio through a neural voice-activity detector and turns each
 * detected speech segment into a Sentence with a native Whisper model. A background thread started
 * by start reads high-byte-first PCM bytes and converts them to samples. It passes them to
 * process, which appends them to a 30-second buffer, runs VAD over fixed-size snippets and decodes
 * the segment when speech ends or the buffer fills. At end of stream, processPartial may emit one
 * more sentence from unfinished speech. The buffer offsets are shared state guarded by
 * synchronized(this). Both engines are created lazily by delayed-release managers, so
 * initializeModel must succeed before start. Callers get the single instance through the companion
 * lock and must pair it with unlock.
 */
package com.teltario.soundrecorder.common.transcriptor

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Bundle
import android.system.Os
import androidx.annotation.VisibleForTesting
import androidx.core.os.bundleOf
import com.teltario.soundrecorder.common.tools.DelayedReleaseResourceManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Sentence
import com.qualcomm.qti.vad.DNNVAD
import com.qualcomm.qti.voice.assist.whisper.sdk.WhisperResponseListener
import com.qualcomm.whisper.WhisperNative
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex

class ReworkedWhisper private constructor(
    private val modelPath: String
) {
    /**
     * Adds a voice-detection callback to the Whisper SDK listener, and the bundle key under which
     * notifyTranscription puts the end time in milliseconds.
     */
    interface ReworkedWhisperResponseListener : WhisperResponseListener {
        fun onVoiceDetectionChange(detected: Boolean)
        companion object {
            const val SPEECH_END_TIMESTAMP = "SPEECH_END_TIMESTAMP"
        }
    }

    /**
     * getMinBufferSize returns bytes, so halving gives a count of 16-bit samples; VAD is run once
     * per snippet of this many samples.
     */
    private val soundSnippetSize = AudioRecord.getMinBufferSize(
        16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2
    private val data = ShortArray(480000) // 30sec at 16kHz.
    /**
     * Number of valid samples in data since the last clearData.
     */
    private var dataOffset = 0
    /**
     * Value of dataOffset at the end of the snippet in which speech was first seen; the decode
     * window starts up to 2 seconds before it.
     */
    private var dataOffsetWhenVoiceDetected: Int? = null
    /**
     * Start of the first buffered sample not yet passed to VAD; process keeps it at or below
     * dataOffset.
     */
    private var vadOffset = 0
    /**
     * Start of the current speech in milliseconds since reset, or null while no speech is found;
     * isVoiceDetected is based on it.
     */
    private var startTimestamp: Int? = null
    /**
     * Samples seen since reset; clearData keeps it, so timestamps keep counting across sentences.
     * Dividing by 16 gives milliseconds, e.g. 32000 samples is 2000 ms.
     */
    private var totalLength = 0
    private var nonFinalSentence: Sentence? = null

    var listener: ReworkedWhisperResponseListener? = null
    private var thread: Thread? = null

    fun start(inputStream: InputStream) {
        // A second start while the reader thread is alive is ignored.
        if (thread != null && thread?.isAlive ?: false) {
            return
        }
        if (!isModelInitialized()) {
            listener?.onError(-2, IllegalArgumentException("Model is not initialized."))
            return
        }
        thread = thread {
            val currentThread = Thread.currentThread()
            // 1280 bytes give 640 samples, which is 40 ms at 16 kHz.
            val bufferSize = 640 * 2
            val buffer = ByteArray(bufferSize)
            val shortArray = ShortArray(bufferSize/2)
            while (!currentThread.isInterrupted) {
                val readSize = inputStream.read(buffer)
                if (readSize == -1) {
                    break
                }
                for (i in 0 until bufferSize/2) {
                    // The high byte comes first, and the low byte is masked so its sign does not
                    // spread; bytes 0x01, 0xFF give 511.
                    shortArray[i] = ((buffer[i*2].toInt() shl 8) or (buffer[i*2+1].toInt() and 0xFF)).toShort()
                }
                try {
                    // The state is compared before and after processing so that the listener hears
                    // only changes.
                    val prevIsVoiceDetected = isVoiceDetected()
                    val sentences = process(shortArray, readSize/2)
                    for (sentence in sentences) {
                        if (currentThread.isInterrupted) {
                            break
                        }
                        notifyTranscription(sentence)
                    }
                    if (prevIsVoiceDetected != isVoiceDetected()) {
                        if (!currentThread.isInterrupted) {
                            listener?.onVoiceDetectionChange(isVoiceDetected())
                        }
                    }
                } catch (e: Exception) {
                    AsusLog.e(TAG, "Error processing audio", e)
                    if (!currentThread.isInterrupted) {         // Don't call listener when interrupted
                        listener?.onError(-1, e)
                    }
                    break
                }
            }
            // Reached on end of stream, on an error or on interruption; only the first two flush a
            // partial sentence.
            if (!currentThread.isInterrupted) {
                try {
                    processPartial()?.let {
                        if (!currentThread.isInterrupted) {
                            notifyTranscription(it)
                        }
                    }
                } catch (e: Exception) {
                    AsusLog.e(TAG, "Error processing audio for partial", e)
                    if (!currentThread.isInterrupted) { // Don't call listener when interrupted
                        listener?.onError(-1, e)
                    }
                }
            }
            // stop() sets the interrupt flag, so after stop no completion callback is made.
            if (!currentThread.isInterrupted) {     // Don't call the call back after interrupted.
                listener?.onRecordingStopped()
            }
        }
    }

    /**
     * Every sentence is reported with isFinal false; start and end times go in the bundle in
     * milliseconds.
     */
    private fun notifyTranscription(sentence: Sentence) {
        listener?.onTranscription(
            sentence.text,
            sentence.languageCode,
            false,
            0,
            bundleOf("SPEECH_TIMESTAMP" to sentence.startTimestamp,
                    ReworkedWhisperResponseListener.SPEECH_END_TIMESTAMP to sentence.endTimestamp)
        )
    }

    fun stop() {
        // The reader checks the flag only between reads, so a blocking read finishes first;
        // callbacks are skipped once the flag is set.
        thread?.interrupt()
        thread = null
    }

    @VisibleForTesting
    internal fun process(data: ShortArray, len: Int = data.size): List<Sentence> {
        synchronized(this) {
            val sentences = mutableListOf<Sentence>()
            var offset = 0
            while (offset < len) {
                // Each copy stops at the next VAD snippet boundary, the end of the input or the
                // end of the buffer. With a 640-sample snippet, 100 samples pending and 640 given,
                // 540 are copied.
                val newLen = min(min(soundSnippetSize - (dataOffset - vadOffset), len - offset),
                    this.data.size - dataOffset)
                data.copyInto(this.data, dataOffset, offset, offset + newLen)
                offset += newLen
                dataOffset += newLen
                totalLength += newLen

                // When the buffer is full, the segment is decoded at once. If no sentence comes
                // back, for example because no voice was found, clearData drops the buffer.
                if (dataOffset >= this.data.size) {
                    // Ran out of wave data
                    retrieveSentenceFromData(true)?.let {
                        sentences += it
                    } ?: clearData()
                } else if (dataOffset - vadOffset >= soundSnippetSize) {
                    val vadResult = dnnVadManager.getResource().processVAD(this.data, vadOffset,
                        soundSnippetSize)
                    if (vadResult == null || !vadResult.isSuccess) {
                        // A missing or failed VAD result ends this call with the sentences completed
                        // so far. The copied samples stay in the buffer and vadOffset does not advance.
                        return sentences.toList()
                    }
                    vadOffset += soundSnippetSize
                    if (startTimestamp == null && vadResult.isSpeechDetected) {
                        // The start is the first sample of the snippet that held speech. With
                        // totalLength 48000 and a 640-sample snippet, it is (48000-640)/16 = 2960
                        // ms.
                        startTimestamp = (totalLength - soundSnippetSize) / 16
                        dataOffsetWhenVoiceDetected = dataOffset
                    }
                    if (vadResult.isCmdEndDetected) {
                        // After a command end, the VAD state is reset so the next segment is
                        // judged afresh.
                        dnnVadManager.getResource().resetVAD()
                    }
                    // Once speech has started, a command end or a snippet without speech closes
                    // the segment and decodes it.
                    if (startTimestamp != null && (vadResult.isCmdEndDetected || !vadResult.isSpeechDetected)) {
                        retrieveSentenceFromData(true)?.let {
                            sentences += it
                        }
                    }
                }
            }
            return sentences.toList()
        }
    }

    @VisibleForTesting
    internal fun processPartial(): Sentence? {
        synchronized(this) {
            // Needs at least 48000 samples, 3 seconds, buffered and speech in progress.
            if (dataOffset < 16*1000*3 || !isVoiceDetected()) {
                return null
            }
            // The buffer is kept, so the same audio is decoded again when the segment later
            // closes.
            return retrieveSentenceFromData(false).also {
                nonFinalSentence = it
            }
        }
    }

    /**
     * Decodes from up to 32000 samples before dataOffsetWhenVoiceDetected to dataOffset; with
     * detection at 40000 the window starts at 8000, with 20000 at 0. Without detected voice, it
     * returns null but still clears. If Whisper returns null, it returns early and leaves the
     * buffer as is.
     */
    private fun retrieveSentenceFromData(resetData: Boolean): Sentence? {
        // Include up to 2 seconds of audio before the voice was detected.
        val offset = dataOffsetWhenVoiceDetected?.let { max(it - 16*1000*2, 0) }
        val presumedSentence = offset?.let {
            // Samples are scaled by 1/32768 into floats from -1 up to just under 1.
            val whisperData = FloatArray(dataOffset - offset) { i ->
                data[offset+i].toFloat() / 32768f
            }
            val sentence = whisperManager.getResource().process(whisperData) ?: return null
            val languageCode = whisperManager.getResource().detectedLanguage
            Sentence(
                startTimestamp = startTimestamp ?: 0,
                endTimestamp = totalLength / 16,
                languageCode = languageCode,
                text = sentence
            )
        }
        nonFinalSentence = null
        if (resetData) {
           clearData()
        }
        return presumedSentence
    }

    /**
     * totalLength is kept, so timestamps stay relative to the last reset.
     */
    private fun clearData() {
        synchronized(this) {
            dataOffset = 0
            dataOffsetWhenVoiceDetected = null
            vadOffset = 0
            startTimestamp = null
        }
    }

    /**
     * Reset all the data and the VAD state.
     */
    fun reset() {
        // Clears the buffer, the sample count and the VAD state so a new stream starts at time
        // zero.
        synchronized(this) {
            clearData()
            totalLength = 0
            nonFinalSentence = null
            dnnVadManager.getResource().resetVAD()
        }
    }

    /**
     * Mark the all resources for releasing.
     */
    fun release() {
        // The native engines are only marked for release; the managers free them after a delay.
        synchronized(this) {
            reset()
            listener = null
            dnnVadManager.releaseWithDelay()
            whisperManager.releaseWithDelay()
        }
    }

    /**
     * Get the voice detected state.
     */
    fun isVoiceDetected() = startTimestamp != null

    fun isModelInitialized(): Boolean {
        return synchronized(this) {
            // True only when both engines have been created.
            whisperManager.isResourceInitialized && dnnVadManager.isResourceInitialized
        }
    }

    @Throws(IllegalArgumentException::class)
    fun initializeModel() {
        // getResource builds each engine on first use; any failure is rethrown as
        // IllegalArgumentException.
        synchronized(this) {
            if (isModelInitialized()) {
                return
            }
            try {
                whisperManager.getResource()
                dnnVadManager.getResource()
            } catch (e: Exception) {
                throw IllegalArgumentException("Model initialization failed.", e)
            }
        }
    }

    private val whisperManager = object : DelayedReleaseResourceManager<WhisperNative>() {
        override fun initializeResource(): WhisperNative {
            val modelPath = modelPath
            ensureOsEnv(modelPath)
            val encoderModelPath = "$modelPath/encoder_model_htp.bin"
            // Under /vendor the decoder file is the ggml one, otherwise the htp binary.
            val decoderModelPath = if (modelPath.startsWith("/vendor")) {
                "$modelPath/decoder_model.ggml"
            } else {
                "$modelPath/decoder_model_htp.bin"
            }
            val vocabPath = "$modelPath/vocab.bin"

            if (!File(encoderModelPath).canRead()) {
                throw IllegalArgumentException("encoder model file not found.")
            }
            if (!File(decoderModelPath).canRead()) {
                throw IllegalArgumentException("decoder model file not found.")
            }
            if (!File(vocabPath).canRead()) {
                throw IllegalArgumentException("vocab file not found.")
            }

            // The handle is freed if init or setup throws, so a half-built engine is not kept.
            var whisperNative: WhisperNative? = null
            try {
                whisperNative = WhisperNative()
                val result = whisperNative.init(encoderModelPath, decoderModelPath, vocabPath)
                whisperNative.setAILogLevel(0)
                whisperNative.setTask(false)
                if (result != WhisperNative.WhisperErrorCode.WHISPER_SUCCESS) {
                    throw RuntimeException("WhisperNative init failed. Error code: $result")
                }
                return whisperNative
            } catch (e: Exception) {
                whisperNative?.free()
                throw IllegalArgumentException("WhisperNative init failed.", e)
            }
        }

        override fun release(resource: WhisperNative) {
            resource.free()
        }
    }

    /**
     * Calls the private native init of DNNVAD by reflection so that its tuning bundle can be
     * passed in.
     */
    private class MyDnnVad(dnnModelFilePath: String) : DNNVAD(null, dnnModelFilePath) {
        companion object {
            private val initNativeMethod = DNNVAD::class.java.getDeclaredMethod(
                "init",
                ByteBuffer::class.java,
                Int::class.java,
                Bundle::class.java
            ).apply {
                isAccessible = true
            }

            private val modelBufferField = DNNVAD::class.java.getDeclaredField("mVadModelBuffer")
                .apply {
                    isAccessible = true
                }
        }

        /**
         * Reused for every VAD call, holding at most VAD_INPUT_SIZE samples.
         */
        private val shortBuffer = ShortBuffer.allocate(VAD_INPUT_SIZE)

        override fun initVAD(): Int {
            AsusLog.i(TAG, "initVAD")
            // The model buffer is read from the superclass field loaded by the constructor.
            val mVadModelBuffer = modelBufferField.get(this@MyDnnVad) as ByteBuffer
            return initNativeMethod.invoke(
                this@MyDnnVad,
                mVadModelBuffer,
                mVadModelBuffer.capacity(),
                bundleOf(
                    "VAD.nnvad_len_future" to 0,
                    "VAD.nnvad_len_hangover" to 100,
                    "VAD.nnvad_threshold" to 943718,
                    "VAD.cmd_end_detection_threshold" to 30
                )
            ) as Int
        }

        /**
         * Feeds the range in chunks of VAD_INPUT_SIZE, e.g. 640 samples in four calls, and returns
         * only the last result. It stops early on success with speech and command end, and returns
         * null for an empty range.
         */
        fun processVAD(buffer: ShortArray, offset: Int = 0, len: Int = buffer.size): ProcessResult? {
            var lastResult: ProcessResult? = null
            var i = offset
            while (i < offset+len) {
                val chunkSize = min(offset + len - i, VAD_INPUT_SIZE)
                shortBuffer.clear()
                shortBuffer.put(buffer, i, chunkSize)
                i += chunkSize
                lastResult = processVAD(shortBuffer)
                if (lastResult.isSuccess && lastResult.isSpeechDetected && lastResult.isCmdEndDetected) {
                    break
                }
            }
            return lastResult
        }
    }

    /**
     * Creates the VAD from speech_float.eai and deinitializes it on release or on failed init.
     */
    private val dnnVadManager = object : DelayedReleaseResourceManager<MyDnnVad>() {
        override fun initializeResource(): MyDnnVad {
            val modelPath = modelPath
            ensureOsEnv(modelPath)
            val vadModelPath = "$modelPath/speech_float.eai"

            if (!File(vadModelPath).canRead()) {
                throw IllegalArgumentException("dnnvad model file not found.")
            }
            var dnnVad: MyDnnVad? = null
            try {
                dnnVad = MyDnnVad(vadModelPath)
                val result = dnnVad.initVAD()
                if (result != 0) {
                    throw RuntimeException("DNNVAD init failed. Error code: $result")
                }
                return dnnVad
            } catch (e: Exception) {
                dnnVad?.deinitVAD()
                throw IllegalArgumentException("DNNVAD init failed.", e)
            }
        }

        override fun release(resource: MyDnnVad) {
            resource.deinitVAD()
        }
    }

    /**
     * Puts the vendor DSP directory, /dsp and the model path at the front of ADSP_LIBRARY_PATH,
     * adding only those missing. Starting from "/dsp" with model path "/m", the result is
     * "/vendor/lib/rfsa/adsp;/m;/dsp".
     */
    private fun ensureOsEnv(adspPath: String) {
        try {
            val currentPaths = Os.getenv("ADSP_LIBRARY_PATH") ?: ""
            val updatedPaths = if (currentPaths.split(";").contains(adspPath)) {
                currentPaths
            } else {
                "$adspPath;$currentPaths"
            }
            val withDsp = if (updatedPaths.split(";").contains("/dsp")) {
                updatedPaths
            } else {
                "/dsp;$updatedPaths"
            }
            val finalPaths = if (withDsp.split(";").contains("/vendor/lib/rfsa/adsp")) {
                withDsp
            } else {
                "/vendor/lib/rfsa/adsp;$withDsp"
            }
            Os.setenv("ADSP_LIBRARY_PATH", finalPaths, true)
        } catch (e: Exception) {
            throw IllegalArgumentException("ADSP_LIBRARY_PATH is not set.", e)
        }
    }

    companion object {
        private const val TAG = "ReworkedWhisper"

        private const val VAD_INPUT_SIZE = 160

        /**
         * Load failures are only logged, so the class still loads.
         */
        init {
            try {
                AsusLog.d(TAG, "Loading dnnvad libraries")
                System.loadLibrary("dnnvad_jni")
            } catch (e: Throwable) {
                AsusLog.e(TAG, "dnnvad libraries load failed", e)
            }
            try {
                AsusLog.d(TAG, "Loaded whisper_lib")
                System.loadLibrary("whisper_lib")
            } catch (e: Throwable) {
                AsusLog.e(TAG, "whisper_lib load failed", e)
            }
        }

        private val mutex = Mutex()
        private var instance: ReworkedWhisper? = null

        /**
         * Suspends until no other caller holds the instance. The first call builds it with its
         * model path, and later calls get that same instance.
         */
        suspend fun lock(modelPath: String): ReworkedWhisper {
            mutex.lock()
            if (instance == null) {
                instance = ReworkedWhisper(modelPath)
            }
            return instance!!
        }

        /**
         * Releases the mutex taken by lock; each lock needs exactly one unlock.
         */
        fun unlock(reworkedWhisper: ReworkedWhisper) {
            mutex.unlock()
        }
    }
}
