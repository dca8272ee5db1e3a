/*
 * Adapts a Google Cloud SpeechClient to the IRecognition interface. For each session it picks a
 * file, stream or short recognizer from the config's mode and relays that recognizer's events to
 * the registered IRecognitionCallback. One SpeechClient is built on a background coroutine at
 * construction and rebuilt on demand; an AtomicBoolean guard makes overlapping requests get the
 * current client instead of building another. startRecognition stops the previous recognizer
 * before storing the new config and the session id that onTimeout compares against. writeAudio
 * passes audio to the recognizer only while recognizing and only in modes 1 and 0.
 */
package com.fenrorex.google.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.utils.ConfigUtils
import com.google.api.gax.core.CredentialsProvider
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.SpeechSettings
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GoogleRecognition(private val context: Context) : IRecognition {
    private var recognizing = false
    private var recognitionCallback: IRecognitionCallback? = null
    private var speechClient: SpeechClient? = null
    private var recognizer: IRecognizer? = null
    private var recognizeConfig: RecognizeConfig? = null
    /**
     * Set while getSpeechClient builds a client. A caller that loses compareAndSet skips building
     * and gets whatever speechClient holds at that moment, which is null while the first
     * background build is still running.
     */
    private val creating = AtomicBoolean(false)
    /**
     * Stays -1 until the first startRecognition; onTimeout acts only when its argument equals this
     * value.
     */
    private var sessionId = -1
    /**
     * Set by onTimeout so the next getSpeechClient call replaces the client even when forceNew is
     * false.
     */
    private var resetApi = false

    /**
     * Given to every recognizer that startRecognition creates; each event is forwarded to
     * recognitionCallback and dropped when none is registered.
     */
    private val speechCallback = object : ICallback {
        override fun onError(sessionId: Int, errorCode: Int) {
            recognitionCallback?.onError(sessionId, errorCode)
        }

        override fun onResult(result: RecognitionResult) {
            recognitionCallback?.onResult(result)
        }

        override fun onInterimResults(sessionId: Int, languageId: Int, result: String?) {
            recognitionCallback?.onInterimResult(InterimRecognizeResult(sessionId, languageId, result, false))
        }

        override fun onFinished(sessionId: Int) {
            recognitionCallback?.onFinished(sessionId)
        }

        // Lets a recognizer force a fresh client; it returns the new client, or the current one if
        // another build is already in progress.
        override fun resetSpeechApi() = getSpeechClient(true)

        override fun onVolume(sessionId: Int, volume: Int) {
            recognitionCallback?.onVolume(sessionId, volume)
        }

        override fun onTimeout(sessionId: Int) {
            // Timeouts from an earlier session are ignored, so a stale recognizer can neither
            // trigger a client reset nor report an error for the current session.
            if (sessionId == this@GoogleRecognition.sessionId) {
                resetApi = true
                recognitionCallback?.onError(sessionId, 1006)
                Logger.i("engine 1, recognize timeout")
            }
        }
    }

    init {
        Logger.i("init speech recognition")
        GlobalScope.launch {
            speechClient = getSpeechClient(true)
        }
        Logger.i("init speech recognition ok")
    }

    /**
     * Uses the configured recognizer key text as the credential bytes; otherwise the bundled raw
     * resource; returns null only if both are unavailable.
     */
    private fun createCredentialsStream(): InputStream? {
        var stream: InputStream? = null
        val key = ConfigUtils.getKey(context, 1)
        val credential = key?.recognizer?.key
        if (!TextUtils.isEmpty(credential)) {
            stream = ByteArrayInputStream(credential!!.toByteArray())
        }

        // Fall back to the bundled credential when no key is configured
        if (stream == null) {
            stream = context.resources?.openRawResource(R.raw.credential)
        }
        return stream
    }

    private fun getSpeechClient(forceNew: Boolean = false): SpeechClient? {
        if (creating.compareAndSet(false, true)) {
            var client = speechClient
            // Example: with forceNew false, resetApi false and a live client, nothing is rebuilt
            // and the existing client is returned.
            if (resetApi || forceNew || client == null || client.isShutdown || client.isTerminated) {
                resetApi = false
                client = SpeechClient.create(SpeechSettings.newBuilder()
                        .setCredentialsProvider(object : CredentialsProvider {
                            override fun getCredentials(): GoogleCredentials {
                                // The stream is opened each time the provider is asked for
                                // credentials, and use closes it after parsing.
                                return createCredentialsStream().use { GoogleCredentials.fromStream(it) }
                            }
                        }).build())
                // The client it replaces is shut down; calls already running on it still finish.
                speechClient?.shutdown()
                speechClient = client
            }
            creating.set(false)
        }
        return speechClient
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.recognitionCallback = callback
        return this
    }

    override fun destroy() {
        speechClient?.shutdown()
    }

    override fun getRecognitionMode(): Int {
        // Gives -1 until updateConfig or startRecognition has stored a config.
        if (recognizeConfig == null) {
            return -1
        }
        return recognizeConfig!!.recognizeMode
    }

    override fun isRecognition(): Boolean {
        return recognizing
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        this.recognizeConfig = config.copy()
        return this
    }

    private fun createProperty(config: RecognizeConfig, interimResult: Boolean): Property {
        return Property(context, config.sessionId, config.language, interimResult, config.filePath, getSpeechClient())
    }

    override fun startRecognition(config: RecognizeConfig) {
        // Stops and detaches any running recognizer and clears recognizing; recognizing becomes
        // true again only for a known mode.
        stopRecognition()
        this.recognizeConfig = config.copy()
        sessionId = config.sessionId
        // Modes: 0 short, 1 stream, 2 file
        recognizer = when (recognizeConfig?.recognizeMode) {
            2 -> {
                recognizing = true
                GFileRecognizer(createProperty(config, true))
            }
            1 -> {
                recognizing = true
                GStreamRecognizer(createProperty(config, true))
            }
            0 -> {
                recognizing = true
                GShortRecognizer(createProperty(config, true))
            }
            else -> null
        }
        recognizer?.mCallback = speechCallback
        recognizer?.start()
    }

    override fun stopRecognition() {
        recognizing = false
        recognizer?.stop()
        recognizer = null
    }

    override fun writeAudio(audio: ByteArray?) {
        // Audio arriving after stopRecognition, or before any session has started, is discarded.
        if (!recognizing) return
        if (audio == null || audio.isEmpty()) return
        // Only the stream and short modes take live audio
        when (recognizeConfig?.recognizeMode) {
            1, 0 -> recognizer?.writeAudio(audio)
        }
    }
}
