package com.lanvato.pro.ui.home

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Records voice memos into the cache directory using [MediaRecorder].
 */
internal class AndroidVoiceRecorder(
    private val context: Context,
) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private val recordingState = mutableStateOf(false)
    private var startedAtElapsedMs: Long = 0L

    val isRecording: Boolean
        get() = recordingState.value

    fun start(): Boolean {
        // Any earlier recording is stopped and its file deleted first, so only one recorder and
        // one output file exist at a time.
        cancel()
        return try {
            val fileName = "voice-${System.currentTimeMillis()}.m4a"
            val file = File(context.cacheDir, fileName)
            // The setters run in the order MediaRecorder requires: source, format, encoder,
            // output, then prepare and start. The recorder and file are held before prepare, so on
            // any exception cancel releases the recorder and deletes the partial file.
            MediaRecorder().also { recorder = it; outputFile = file }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(96_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The recording state is set only after start succeeds.
            startedAtElapsedMs = SystemClock.elapsedRealtime()
            recordingState.value = true
            true
        } catch (_: Exception) {
            cancel()
            false
        }
    }

    fun stopAndSave(): RecordedVoice? {
        if (!isRecording) return null
        val file = outputFile
        // Duration is read before state is cleared, because elapsedSec returns 0.0 once
        // isRecording is false.
        val elapsedSec = elapsedSec(SystemClock.elapsedRealtime())
        return try {
            recorder?.apply {
                stop()
                reset()
                release()
            }
            recorder = null
            recordingState.value = false
            startedAtElapsedMs = 0L
            outputFile = null
            // Recordings shorter than one second are discarded.
            if (file?.exists() == true && elapsedSec >= 1.0) {
                RecordedVoice(Uri.fromFile(file), elapsedSec)
            } else {
                file?.delete()
                null
            }
        } catch (_: Exception) {
            file?.delete()
            runCatching { recorder?.release() }
            recorder = null
            recordingState.value = false
            startedAtElapsedMs = 0L
            outputFile = null
            null
        }
    }

    fun cancel() {
        val file = outputFile
        try {
            recorder?.apply {
                stop()
                reset()
                release()
            }
        } catch (_: Exception) {
            // A failed stop still releases the recorder; state is cleared below.
            runCatching { recorder?.release() }
        } finally {
            recorder = null
            outputFile = null
            startedAtElapsedMs = 0L
            recordingState.value = false
            file?.delete()
        }
    }

    fun elapsedSec(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Double {
        // Returns 0.0 when idle, so callers can poll it at any time.
        if (!isRecording || startedAtElapsedMs <= 0L) return 0.0
        // Negative gaps clamp to zero; 2500 ms elapsed gives 2.5.
        return ((nowElapsedMs - startedAtElapsedMs).coerceAtLeast(0L)) / 1000.0
    }
}
