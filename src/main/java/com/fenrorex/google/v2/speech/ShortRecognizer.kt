/*
 * Wraps a single bidirectional streaming recognize call. start opens the call with mObserver.
 * writeAudio sends the streaming config once, ahead of the first chunk, and then sends each chunk.
 * stop half-closes the call, after which onComplete emits a closing result with empty text and
 * then onFinished. Non-empty transcripts are forwarded as they arrive, and a stream failure
 * becomes onError(5009). The order start, writeAudio, stop is required, because writeAudio sends
 * nothing while mClient is null.
 */
package com.fenrorex.google.v2.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.google.api.gax.rpc.ClientStream
import com.google.api.gax.rpc.ResponseObserver
import com.google.api.gax.rpc.StreamController
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.StreamingRecognitionConfig
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import java.util.concurrent.atomic.AtomicBoolean

abstract class ShortRecognizer(session: Int, language: Language, speechApi: SpeechClient) : BaseRecognizer(session, language, speechApi) {

    /**
     * Stays true until the first write after start, so the config request always goes out before
     * any audio in a call.
     */
    private val isFirst = AtomicBoolean(true)
    private var mClient: ClientStream<StreamingRecognizeRequest>? = null

    private val mObserver = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onStart(controller: StreamController?) {

        }

        override fun onComplete() {
            // This closing result carries empty text and has true as its last flag; the real
            // transcripts were already delivered by onResponse.
            onResult(RecognitionResult(language, "", session, false, true))
            onFinished()
        }

        override fun onResponse(response: StreamingRecognizeResponse?) {
            val text = getResultText(response)
            // Null or empty text is skipped, which includes the empty string returned for error
            // responses.
            if (text?.isNotEmpty() == true) {
                onResult(RecognitionResult(language, text, session, false, false))
            }
        }

        override fun onError(t: Throwable?) {
            // error code reported when the streaming recognition fails
            this@ShortRecognizer.onError(5009)
            Logger.e(t, "speech recognize error")
        }
    }

    fun start() {
        mClient = speechApi.streamingRecognizeCallable().splitCall(mObserver)
        // Resetting the flag lets a restarted instance send the config again on its new call.
        isFirst.set(true)
        Logger.i("start recognizer")
    }

    fun writeAudio(bytes: ByteArray) {
        val requestBuilder = StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(bytes))
        // compareAndSet lets only one writer send the config if two writes race.
        if (isFirst.compareAndSet(true, false)) {
            mClient?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(StreamingRecognitionConfig.newBuilder()
                    .setConfig(getConfig()).setSingleUtterance(false).setInterimResults(false).build()).build())
            Logger.i("first recognizer")
        }
        mClient?.send(requestBuilder.build())
    }

    fun stop() {
        Logger.i("stop recognizer")
        // closeSend ends only the request side; the server still delivers its pending responses
        // and then completes, which triggers onComplete.
        mClient?.closeSend()
    }
}
