/*
 * Receives session-tagged recognition events from IRecognizer and supplies a new SpeechClient when
 * a recognizer calls resetSpeechApi.
 */
package com.fenrorex.google.speech

import com.fenrorex.universal.speech.RecognitionResult
import com.google.cloud.speech.v1.SpeechClient

interface ICallback {

    fun onFinished(session: Int)
    fun onResult(result: RecognitionResult)
    fun onInterimResults(session: Int, langId: Int, result: String?)
    fun onVolume(session: Int, volume: Int)
    fun onTimeout(session: Int)
    fun onError(session: Int, code: Int)
    fun resetSpeechApi() : SpeechClient?
}
