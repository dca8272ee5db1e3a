/*
 * Base for speech recognizers that keeps a context, a language and a session number, and gets the
 * shared Speech stub from the GoogleToken instance. Subclasses report failures through onError and
 * transcripts through onResult.
 */
package com.fenrorex.google.speech

import android.content.Context

import com.google.cloud.speech.v1.SpeechGrpc
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult

abstract class IGRecognizer {
    var context: Context
    var language: Language
    var sessionId = 0

    constructor(context: Context, language: Language) {
        this.context = context
        this.language = language
    }

    constructor(context: Context, language: Language, session: Int) : this(context, language) {
        this.sessionId = session
    }

    fun getSpeechApi(): SpeechGrpc.SpeechStub? {
        // Returns at once; a stale token starts a background refresh.
        return GoogleToken.getInstance(context).getSpeechApi()
    }

    fun getSpeechApi(isFlush: Boolean): SpeechGrpc.SpeechStub? {
        return GoogleToken.getInstance(context).getSpeechApi(isFlush)
    }

    fun getSpeechApiSynch(isFlush: Boolean): SpeechGrpc.SpeechStub? {
        // Blocks while a refresh is needed or forced, so it does not belong on the main thread.
        return GoogleToken.getInstance(context).getSpeechApiSynch(isFlush)
    }


    /**
     * Receives an integer error code; its values are set by the subclass.
     */
    internal abstract fun onError(error: Int)
    internal abstract fun onResult(result: RecognitionResult)


}
