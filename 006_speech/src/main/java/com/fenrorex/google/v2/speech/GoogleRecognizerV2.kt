/*
 * Adapts the Google Cloud Speech v1 client to the IRecognition interface, passing audio to
 * short-lived recognizer objects and forwarding their results, errors and finish events to the one
 * registered IRecognitionCallback. The SpeechClient is built once, at construction.
 * startRecognition records the mode and language. Mode 1 sets up a streaming recognizer, and mode
 * 0 is driven by the state codes of writeShortAudio. A language must be set through
 * startRecognition or languageSwitcher before any recognizer is created, or the mLanguage!! calls
 * throw. Events that arrive while no callback is set are dropped silently.
 */
package com.fenrorex.google.v2.speech

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.FileUtils
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.SpeechSettings

class GoogleRecognizerV2(context: Context) : IRecognition {
    /**
     * Stays -1 until startRecognition runs; writeShortAudio does anything only while this is 0.
     */
    private var workMode = -1
    private var mLanguage: Language? = null
    private val mSpeechApi: SpeechClient
    /**
     * Only startRecognition and stopRecognition change this flag, so a recognizer finishing on its
     * own leaves it true.
     */
    private var isRecognizing: Boolean = false
    private var fileRecognizer: FileRecognizer? = null
    private var shortRecognizer: ShortRecognizer? = null
    private var streamRecognizer: StreamRecognizer? = null
    private var mCallback: IRecognitionCallback? = null

    init {
        val settings = SpeechSettings.newBuilder()
                .setCredentialsProvider {
                    // The lambda opens and closes the raw credential stream each time the client
                    // asks for credentials.
                    context.resources.openRawResource(R.raw.credential).use { GoogleCredentials.fromStream(it) }
                }.build()
        mSpeechApi = SpeechClient.create(settings)
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        mCallback = callback
        return this
    }

    override fun destroy() {
        mSpeechApi.shutdown()
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        mLanguage = language
        return this
    }

    override fun startRecognition(mode: Int, language: Language) {
        workMode = mode
        isRecognizing = true
        mLanguage = language
        // Only mode 1 does work here; mode 0 waits for writeShortAudio calls, and any other mode
        // is just recorded.
        when (workMode) {
            1 -> startStreamRecognizer()
        }
    }

    override fun stopRecognition() {
        isRecognizing = false
        // Both kinds are stopped whatever the mode, and stopping one that is absent does nothing
        // because of the null-safe calls.
        stopShortRecognizer()
        stopStreamRecognizer()
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
        val bytes = FileUtils.fileToBytes(audioFile)
        if (bytes.isNotEmpty()) {
            // Unlike writeShortAudio, this path ignores workMode.
            fileRecognizer(session, bytes)
        } else {
            // error code reported for an empty or unreadable audio file
            mCallback?.onError(1005)
            Logger.i("file recognizer, file is invalid")
        }
    }

    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // State codes in mode 0: 0 recognizes one whole clip, 1 opens a new stream with an
        // optional first chunk, 2 appends a chunk, 3 closes sending. A typical sequence is 1, 2,
        // 2, 3.
        when (workMode) {
            0 -> {
                when (state) {
                    0 -> {
                        // Null or empty audio is ignored here, and no error is reported.
                        if (audio?.isNotEmpty() == true) {
                            fileRecognizer(session, audio)
                        }
                    }
                    1 -> {
                        startShortRecognizer(session, audio)
                    }
                    2 -> {
                        if (audio?.isNotEmpty() == true) {
                            shortRecognizer?.writeAudio(audio)
                        }
                    }
                    3 -> {
                        stopShortRecognizer()
                    }
                }
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        streamRecognizer?.writeAudio(audio)
    }

    private fun startShortRecognizer(session: Int, audio: ByteArray?) {
        // The previous stream is closed before it is replaced, so this instance keeps at most one
        // short stream open.
        shortRecognizer?.stop()
        shortRecognizer = object : ShortRecognizer(session, mLanguage!!, mSpeechApi) {
            override fun onError(code: Int) {
                mCallback?.onError(code)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onFinished() {
                mCallback?.onFinished()
            }
        }
        // start must come before writeAudio, because writeAudio sends through the client stream
        // that start creates.
        shortRecognizer?.start()
        if (audio?.isNotEmpty() == true) {
            shortRecognizer?.writeAudio(audio)
        }
    }

    private fun stopShortRecognizer() {
        shortRecognizer?.stop()
        shortRecognizer = null
    }

    private fun startStreamRecognizer() {
        streamRecognizer?.stop()
        // The streaming recognizer always uses session 0, whatever session the caller uses
        // elsewhere.
        streamRecognizer = object : StreamRecognizer(0, mLanguage!!, mSpeechApi) {
            override fun onError(code: Int) {
                mCallback?.onError(code)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onFinished() {
                mCallback?.onFinished()
            }
        }
    }

    private fun stopStreamRecognizer() {
        streamRecognizer?.stop()
    }

    private fun fileRecognizer(session: Int, bytes: ByteArray) {
        // Each call makes a new FileRecognizer and overwrites this reference, while earlier ones
        // keep running on the executor.
        fileRecognizer = object : FileRecognizer(session, mLanguage!!, mSpeechApi) {
            override fun onError(code: Int) {
                mCallback?.onError(code)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onFinished() {
                mCallback?.onFinished()
            }
        }
        fileRecognizer?.start(bytes)
    }
}
