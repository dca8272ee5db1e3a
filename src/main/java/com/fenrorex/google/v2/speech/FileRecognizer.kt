package com.fenrorex.google.v2.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.google.cloud.speech.v1.SpeechClient

abstract class FileRecognizer(session: Int, language: Language, speechApi: SpeechClient)
    : BaseRecognizer(session, language, speechApi) {

    /**
     * Runs on the shared executor: one blocking recognize call, then exactly one final result
     * (empty text when nothing was recognised), then onFinished; a failed call gives onError(5009).
     */
    fun start(bytes: ByteArray) {
        getThread().execute {
            try {
                val config = getConfig()
                val audioData = getAudio(bytes)
                val response = speechApi.recognize(config, audioData)
                val text = getResultText(response)
                onResult(RecognitionResult(language, text ?: "", session, false, true))
                onFinished()
            } catch (e: Exception) {
                Logger.e(e, "speech recognize error")
                onError(5009)
            }
        }
    }

    fun stop() {

    }
}
