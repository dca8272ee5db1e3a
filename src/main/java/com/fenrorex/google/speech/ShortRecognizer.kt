/*
 * Streams audio chunks to the streaming recognize API over one client stream. start opens the
 * stream with mObserver as its receiver, writeAudio sends the config once and then the audio, and
 * stop half-closes the send side. Non-empty responses are forwarded with a final flag of false.
 * When the stream completes, an empty result with the flag set to true is sent, then finished.
 * start and writeAudio are synchronized, so a restart from the observer thread cannot interleave
 * with a write.
 */
package com.fenrorex.google.speech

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

class ShortRecognizer(session: Int, language: Language, speechApi:SpeechClient):BaseRecognizer(session, language, speechApi) {
    /**
     * True means the next writeAudio must send the config first. start sets it back, so each new
     * stream gets its own config.
     */
    private val isFirst = AtomicBoolean(true)
    private var mClient: ClientStream<StreamingRecognizeRequest>? = null
    private val isAllowReset = AtomicBoolean(true)
    /**
     * Checked in onError, so an error that arrives after stop is reported instead of reopening a
     * stream.
     */
    private var stopped = false

    private val mObserver: ResponseObserver<StreamingRecognizeResponse> = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onComplete() {
            // Responses are forwarded with the flag false, so this empty result is the only one
            // carrying true.
            onResult(RecognitionResult(language, "", session, false, true))
            onFinished()
        }

        override fun onResponse(response: StreamingRecognizeResponse?) {
            val text = getResultText(response)
            text?.let {
                if (it.length > 0) {
                    onResult(RecognitionResult(language, it, session, false, false))
                }
            }
        }

        override fun onError(t: Throwable?) {
            // Only the first error in this recognizer's lifetime resets and restarts, because
            // nothing here sets isAllowReset back to true. Every later error is reported as 5009.
            // After stop() nothing would close a new stream, so the error is reported instead.
            if (!stopped && isAllowReset.compareAndSet(true, false)) {
                Logger.d("recognize exception, reset speech api")
                // If no callback is set this becomes null, start then leaves mClient null, and
                // later writes are silently dropped.
                mSpeechApi = resetSpeechApi()
                // Audio already sent to the failed stream is not resent. The new stream receives
                // the config again with the next writeAudio.
                start()
            } else {
                Logger.e(t, "speech recognize error")
                this@ShortRecognizer.onError(5009)
            }
        }

        override fun onStart(controller: StreamController?) {
        }
    }

    @Synchronized
    fun start() {
        // Any previous stream is replaced here, not closed.
        mClient = mSpeechApi?.streamingRecognizeCallable()?.splitCall(mObserver)
        isFirst.set(true)
        Logger.i("start recognizer")
    }

    @Synchronized
    fun writeAudio(bytes: ByteArray) {
        val requestBuilder = StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(bytes))
        // Only the first request of a stream carries the recognition config
        if (isFirst.compareAndSet(true, false)) {
            // singleUtterance false keeps the stream open across pauses, and interimResults false
            // means only finalized results come back.
            mClient?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(
                    StreamingRecognitionConfig.newBuilder()
                            .setConfig(getConfig())
                            .setSingleUtterance(false)
                            .setInterimResults(false)
                            .build()
            ).build())
            Logger.i("first recognizer")
        }
        // On the first call of a stream this is the second request, after the config.
        mClient?.send(requestBuilder.build())
    }

    /**
     * Not synchronized. After closeSend the response side ends through onComplete or onError.
     */
    fun stop() {
        Logger.i("stop recognizer")
        // Set before closeSend, so an error caused by the close is reported rather than restarting
        // the stream.
        stopped = true
        mClient?.closeSend()
    }
}
