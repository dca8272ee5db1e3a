package com.fenrorex.google.v2.speech

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.google.cloud.speech.v1.SpeechClient

abstract class FileRecognizer(session: Int, language: Language, speechApi: SpeechClient)
    : BaseRecognizer(session, language, speechApi) {

    /**
     * Runs on the shared executor: one blocking recognize call, then exactly one final result
     * (empty text when nothing was recognised), then onFinished.
     */
    fun start(bytes: ByteArray) {
        getThread().execute {
            val config = getConfig()
            val audioData = getAudio(bytes)
            val response = speechApi.recognize(config, audioData)
            val text = getResultText(response)
            onResult(RecognitionResult(language, text ?: "", session, false, true))
            onFinished()
        }
    }

    fun stop() {

    }
}
