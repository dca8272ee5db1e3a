/*
 * Gathers the helpers that all recognizers share. It builds request audio and a fixed config of
 * 16-bit linear PCM at 16000 Hz, with automatic punctuation and the language code taken from
 * language.recognition.language. It pulls the first transcript out of both plain and streaming
 * responses and supplies the executor thread. Subclasses report through the three abstract
 * callbacks, which their owner implements.
 */
package com.fenrorex.google.v2.speech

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

abstract class BaseRecognizer(val session: Int, val language: Language, val speechApi: SpeechClient) {

    fun getAudio(audio: ByteArray): RecognitionAudio {
        // copyFrom copies the bytes into an immutable ByteString, so the caller may reuse its
        // array afterwards.
        return RecognitionAudio.newBuilder().setContent(ByteString.copyFrom(audio)).build()
    }

    fun getConfig(): RecognitionConfig {
        return RecognitionConfig.newBuilder().setEncoding(RecognitionConfig.AudioEncoding.LINEAR16).setSampleRateHertz(16000)
                .setLanguageCode(language.recognition.language).setEnableAutomaticPunctuation(true).build()
    }

    fun getResultText(response: RecognizeResponse?): String? {
        // Only the first alternative of the first result is used, and the value is null when the
        // response or either list is absent or empty.
        return response?.resultsList?.firstOrNull()?.alternativesList?.firstOrNull()?.transcript
    }

    fun getResultText(response: StreamingRecognizeResponse?): String? {
        var text = ""
        // Code 0 is the OK status. A null response yields a null code and takes the else branch,
        // so the method returns an empty string.
        if (response?.error?.code == 0) {
            val results = response.resultsList
            if (!results.isNullOrEmpty()) {
                text = results[0].alternativesList[0].transcript ?: ""
            }
        } else {
            Logger.i("stream recognizer response : $response")
        }
        // This logs on every call, including successful ones whose code is 0.
        Logger.i("stream recognizer error : ${response?.error?.code}, ${response?.error?.message}")
        return text
    }

    fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recordThread
    }

    abstract fun onError(code: Int)

    abstract fun onResult(result: RecognitionResult)

    abstract fun onFinished()
}
