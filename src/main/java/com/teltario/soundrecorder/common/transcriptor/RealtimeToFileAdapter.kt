/*
 * Adapts a streaming transcriptor to whole-file transcription. The recording is decoded to 16 kHz
 * mono shorts and streamed into the realtime transcriptor, and its callbacks are relayed to the
 * file listener. Progress and sentence callbacks go out as coroutines on a single-worker
 * dispatcher, while final sentences are collected in a list. The worker suspends on a notifier
 * until the realtime side reports finish or error, then reports the collected list or the error.
 * The finally block stops and releases both the transcriptor and the decoder, then cancels the
 * scope together with any listener launches not yet run.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.tools.AudioDecoder
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.SuspendableNotifier
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RealtimeToFileAdapter(private val realtimeTranscriptor: IRealtimeTranscriptor) : IFileTranscriptor {
    override fun transcribe(
        recording: Recording,
        languageCandidates: List<LanguageCode>?,
        listener: IFileTranscriptor.Listener
    ): Job {
        // Each call gets its own scope, so the returned job and every relay launch are children of
        // it and end together when it is cancelled.
        val workerScope = CoroutineScope(Job() + Dispatchers.Default)
        // One worker at a time, so listener launches run in the order they were made.
        val listenerDispatcher = Dispatchers.Default.limitedParallelism(1)
        // Started even when cancelled before it runs, so a cancel always reaches the catch below.
        return workerScope.launch(start = CoroutineStart.ATOMIC) {
            val audioDecoder = AudioDecoder(resampleToMono16K = true, useLeftChannelOnly = true)

            val sentences = mutableListOf<Sentence>()
            var readBytes = 0
            // Progress is readBytes divided by this value.
            val totalBytes = recording.duration * 16

            var lastProgressFactor = 0f
            // Set in the catch blocks so that callbacks arriving after a failure or a cancel are
            // ignored.
            var interrupted = false

            // A null signal means normal completion and an error value means failure; the worker
            // acts on whichever arrives first.
            val notifier = SuspendableNotifier<TranscriptError?>()

            try {
                realtimeTranscriptor.initialize()
                audioDecoder.prepare(recording.file)
                realtimeTranscriptor.start(
                    audioDecoder.asShortStream { readSize ->
                        readBytes += readSize
                        val progressFactor = readBytes.toFloat() / totalBytes
                        // Example with totalBytes 16000: lastProgressFactor is 0 and readBytes
                        // reaches 200, giving 0.0125, which is above 0.01, so progress is reported
                        // and 0.0125 becomes the new baseline.
                        if (progressFactor - lastProgressFactor > 0.01f || progressFactor == 1f) {
                            // Copies the running total so the launched coroutine reports this
                            // value, not a later one.
                            val reportedBytes = readBytes
                            workerScope.launch(listenerDispatcher) {
                                listener.onUpdateProcessStage(
                                    TranscribeStage.Transcribing(Progress(reportedBytes, totalBytes))
                                )
                            }
                            lastProgressFactor = progressFactor
                        }
                    },
                    languageCandidates,
                    object : IRealtimeTranscriptor.Listener {
                        override fun onTranscriptResult(sentence: Sentence, isFinal: Boolean) {
                            if (interrupted) {
                                return
                            }

                            // Partial results are forwarded only; only final sentences are kept
                            // for onFinished.
                            if (!isFinal) {
                                workerScope.launch(listenerDispatcher) { listener.onSentenceUpdate(sentence, isFinal = false) }
                            } else {
                                sentences.add(sentence)
                                workerScope.launch(listenerDispatcher) { listener.onSentenceUpdate(sentence, isFinal = true) }
                            }
                        }

                        override fun onTranscriptFinished() {
                            if (interrupted) {
                                return
                            }

                            // signalAll is launched because this callback is not a suspending
                            // function.
                            workerScope.launch {
                                notifier.signalAll(null)
                            }
                        }

                        override fun onTranscriptError(error: TranscriptError) {
                            if (interrupted) {
                                return
                            }

                            workerScope.launch {
                                notifier.signalAll(error)
                            }
                        }

                    }
                )

                // Suspends until onTranscriptFinished or onTranscriptError signals.
                val result = notifier.await()
                if (result == null) {
                    listener.onFinished(sentences)
                } else {
                    listener.onError(result)
                }
            } catch (cancellation: CancellationException) {
                interrupted = true
                listener.onError(TranscriptError.Cancelled)
            } catch (e: Exception) {
                // An unreadable file (no audio track, unsupported format) fails this transcription
                // instead of escaping the scope.
                interrupted = true
                listener.onError(TranscriptError.Unknown(e.message ?: e.toString()))
            } finally {
                // Runs on every path, so the transcriptor and decoder are released after success,
                // error or cancel alike.
                realtimeTranscriptor.stop()
                realtimeTranscriptor.release()

                audioDecoder.release()

                workerScope.cancel()
            }
        }
    }

    override fun getServiceDescription(): String {
        // Passes through the wrapped transcriptor's description.
        return realtimeTranscriptor.serviceDescription
    }

}
