/*
 * Recognizes one complete audio buffer at a time. start hands the blocking recognize call to a
 * pool thread, then reports a single result and finished, or reports error 5009 if anything
 * throws. stop does nothing, so a request that has started always runs to its end.
 */
package com.fenrorex.google.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.google.cloud.speech.v1.SpeechClient

class FileRecognizer(session: Int, language: Language, speechApi:SpeechClient):BaseRecognizer(session, language, speechApi) {
    fun start(bytes: ByteArray) {
        getThread().execute {
            try {
                // When mSpeechApi is null, recognize is never called and text is null. The result
                // is then reported as "" and finished still follows.
                val text = getResultText(mSpeechApi?.recognize(getConfig(), getAudio(bytes)))
                onResult(RecognitionResult(language, text?:"", session, false, true))
                onFinished()
            } catch (e: Exception) {
                // A failed call (network, a refused request) is reported, not lost in the pool
                Logger.e(e, "speech recognize error")
                onError(5009)
            }
        }
    }

    /**
     * Has no effect on a running request.
     */
    fun stop() {

    }
}
