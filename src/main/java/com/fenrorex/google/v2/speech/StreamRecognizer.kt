/*
 * Streams audio to the speech API over a streaming call and passes recognized text to the base
 * recognizer. start opens the call with the response observer, writeAudio sends audio chunks, and
 * stop half-closes the send side, after which the observer's onComplete calls onFinished. Before
 * start, writeAudio sends nothing, since mClient is still null.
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

abstract class StreamRecognizer(session : Int, language: Language,
                       speechApi: SpeechClient)
    : BaseRecognizer(session, language, speechApi) {

    /**
     * start sets this back to true, so the next stream's first writeAudio sends the config;
     * compareAndSet lets only one caller send it.
     */
    private val isFirst = AtomicBoolean(true)

    private var mClient : ClientStream<StreamingRecognizeRequest>? = null

    private val mObserver  = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onStart(controller: StreamController?) {}

        override fun onResponse(response: StreamingRecognizeResponse?) {

            val text = getResultText(response)
            // Responses with null or empty text are dropped, so they produce no result.
            if (!text.isNullOrEmpty()) {
                onResult(RecognitionResult(language, text, session, false, true))
            }
        }

        override fun onError(t: Throwable?) {
            // Failures reach the base class as code 5009 before the throwable is logged.
            this@StreamRecognizer.onError(5009)
            Logger.e(t, "speech recognize error")
        }

        override fun onComplete() {
            this@StreamRecognizer.onFinished()
        }

    }

    fun start() {
        mClient = speechApi
                .streamingRecognizeCallable().splitCall(mObserver)
        isFirst.set(true)
    }

    fun writeAudio(bytes : ByteArray) {

        val request = StreamingRecognizeRequest.newBuilder()
                .setAudioContent(ByteString.copyFrom(bytes))

        // The streaming config is only sent with the first request of a stream
        if (isFirst.compareAndSet(true, false)) {
            // Interim results are off, so the server sends only final transcripts to onResponse.
            mClient?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(StreamingRecognitionConfig.newBuilder()
                    .setConfig(getConfig())
                    .setSingleUtterance(false)
                    .setInterimResults(false)
                    .build()).build())
        }

        mClient?.send(request.build())

    }

    fun stop() {
        mClient?.closeSend()
    }
}
