/*
 * Streams audio chunks to the streaming recognize API over one client stream that start opens,
 * writeAudio feeds and stop half-closes. Each non-empty response is forwarded as a result with the
 * final flag true, and it re-arms the single stream reset, so recovery can repeat through a long
 * session as long as transcripts keep arriving. Completion only signals finished, with no extra
 * empty result. start and writeAudio are synchronized, so a restart from the observer thread
 * cannot interleave with a write.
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

class StreamRecognizer(session: Int, language: Language, speechApi:SpeechClient):BaseRecognizer(session, language, speechApi) {
    /**
     * True means the next writeAudio must send the config first. start sets it back, so each new
     * stream gets its own config.
     */
    private val isFirst = AtomicBoolean(true)
    private var mClient: ClientStream<StreamingRecognizeRequest>? = null
    private val isAllowReset = AtomicBoolean(true)
    private var stopped = false

    private val mObserver: ResponseObserver<StreamingRecognizeResponse> = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onComplete() {
            // Unlike the short recognizer, no closing empty result is sent here, since each result
            // was already sent with the flag true.
            onFinished()
        }

        override fun onResponse(response: StreamingRecognizeResponse?) {
            val text = getResultText(response)
            text?.let {
                if (it.length > 0) {
                    // A successful result allows another reset on the next error
                    isAllowReset.set(true)
                    onResult(RecognitionResult(language, it, session, false, true))
                }
            }
        }

        override fun onError(t: Throwable?) {
            // One reset is allowed per successful transcript. Two errors with no transcript
            // between them end in 5009. After stop() nothing would close a new stream, so the
            // error is reported instead.
            if (!stopped && isAllowReset.compareAndSet(true, false)) {
                Logger.d("recognize exception, reset speech api")
                // If no callback is set this becomes null, start then leaves mClient null, and
                // later writes are silently dropped.
                mSpeechApi = resetSpeechApi()
                // Audio already sent to the failed stream is not resent. The new stream receives
                // the config with the next writeAudio.
                start()
            } else {
                Logger.e(t, "speech recognize error")
                this@StreamRecognizer.onError(5009)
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
    }

    @Synchronized
    fun writeAudio(bytes: ByteArray) {
        val requestBuilder = StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(bytes))
        // Only the first request of a stream carries the recognition config
        if (isFirst.compareAndSet(true, false)) {
            // singleUtterance false keeps the stream open across pauses, and interimResults false
            // limits responses to finalized results.
            mClient?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(
                    StreamingRecognitionConfig.newBuilder()
                            .setConfig(getConfig())
                            .setSingleUtterance(false)
                            .setInterimResults(false)
                            .build()
            ).build())
        }
        // On the first call of a stream this follows the config request.
        mClient?.send(requestBuilder.build())
    }

    /**
     * Not synchronized. After closeSend the response side ends through onComplete or onError.
     */
    fun stop() {
        // Set before closeSend, so an error caused by the close is reported instead of reopening a
        // stream.
        stopped = true
        mClient?.closeSend()
    }
}
