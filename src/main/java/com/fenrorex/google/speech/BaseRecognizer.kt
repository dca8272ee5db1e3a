/*
 * Shared base for recognizers that send 16 kHz LINEAR16 audio to a Google Cloud SpeechClient and
 * pass the outcomes to an ICallback. Subclasses build requests with getConfig and getAudio, take
 * text from responses with a getResultText overload, and report through onResult, onError and
 * onFinished, each tagged with session. mSpeechApi is mutable so a subclass can swap in the client
 * returned by resetSpeechApi after a stream error. mCallback must be set before work starts, or
 * every report is dropped.
 */
package com.fenrorex.google.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.google.cloud.speech.v1.RecognitionAudio
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.RecognizeResponse
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import java.util.concurrent.ThreadPoolExecutor

abstract class BaseRecognizer(val session: Int, val language: Language, speechApi:SpeechClient) {
    var mSpeechApi: SpeechClient? = speechApi

    /**
     * The audio sent must really be 16-bit linear PCM at 16000 Hz, because the service decodes it
     * by this config rather than by the bytes.
     */
    fun getConfig(): RecognitionConfig = RecognitionConfig.newBuilder()
            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
            .setSampleRateHertz(16000)
            .setLanguageCode(language.recognition.language)
            .setEnableAutomaticPunctuation(true)
            .build()

    fun getAudio(audio: ByteArray): RecognitionAudio = RecognitionAudio.newBuilder().setContent(ByteString.copyFrom(audio)).build()
    /**
     * Takes only the first alternative of the first result. A null response or an empty results
     * list gives null, but a result with no alternatives would make get(0) throw.
     */
    fun getResultText(response: RecognizeResponse?): String? = response?.resultsList?.firstOrNull()?.alternativesList?.get(0)?.transcript

    /**
     * Never returns null, despite the type. A null response fails the code check (null == 0 is
     * false), so it logs and returns "".
     */
    fun getResultText(response: StreamingRecognizeResponse?): String? {
        var text = ""
        if (response?.error?.code==0) {
            text = if (response.resultsList != null && response.resultsList.isNotEmpty()) response.resultsList?.get(0)?.alternativesList?.get(0)?.transcript?:"" else ""
        } else {
            Logger.i("stream recognizer response : $response")
        }
        // This runs for every response, successful ones included, where it logs code 0.
        Logger.i("stream recognizer error : ${response?.error?.code}, ${response?.error?.message}")
        return text
    }

    fun getThread(): ThreadPoolExecutor = ExecutorManager.build().recordThread

    /**
     * Stays null until the owner sets it, and each report below is skipped while it is null.
     */
    var mCallback: ICallback? = null

    fun onError(code: Int) {
        mCallback?.onError(session, code)
    }

    fun onResult(result: RecognitionResult) {
        mCallback?.onResult(result)
    }

    fun onFinished() {
        mCallback?.onFinished(session)
    }

    /**
     * Returns null when no callback is set. A caller that stores that result makes every later
     * `mSpeechApi?.` call a silent no-op.
     */
    fun resetSpeechApi(): SpeechClient? = mCallback?.resetSpeechApi()
}
