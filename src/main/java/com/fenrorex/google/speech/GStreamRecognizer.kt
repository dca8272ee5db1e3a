/*
 * Sends continuous audio to Google Cloud Speech streaming recognition and passes each recognized
 * segment on. start() opens a call that answers through mObserver, and writeAudio sends the config
 * first and then the audio chunks. stop() half-closes the call, and no timeout is armed. Every
 * non-empty text re-arms resetAllowed, so after each successful result one failed stream can again
 * be replaced by a fresh client and stream.
 */
package com.fenrorex.google.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.RecognitionResult
import com.google.api.gax.rpc.ClientStream
import com.google.api.gax.rpc.ResponseObserver
import com.google.api.gax.rpc.StreamController
import com.google.cloud.speech.v1.StreamingRecognitionConfig
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import java.util.concurrent.atomic.AtomicBoolean

/**
 *@package    :   com.fenrorex.google.speech
 *@describe   :   谷歌语音识别 - 长语音识别（流识别）
 **/
class GStreamRecognizer(property: Property) : IRecognizer(property) {
    /**
     * Reset in start(), so each reopened stream sends its config again before any audio.
     */
    private val firstRequest = AtomicBoolean(true)
    private var stream: ClientStream<StreamingRecognizeRequest>? = null
    /**
     * Set back to true by each non-empty result. Two errors with no text between them report 5009
     * instead of reopening again.
     */
    private val resetAllowed = AtomicBoolean(true)
    /**
     * False after stop(). From then on, audio is dropped and errors are reported instead of
     * reopening.
     */
    private var running = false

    @Synchronized
    override fun start() {
        // A null mSpeechApi leaves stream null, and each send is then silently skipped.
        stream = mSpeechApi?.streamingRecognizeCallable()?.splitCall(mObserver)
        firstRequest.set(true)
        running = true
    }

    @Synchronized
    override fun writeAudio(audio: ByteArray) {
        if (running) {
            try {
                val builder = StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(audio))
                if (firstRequest.compareAndSet(true, false)) {
                    stream?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(StreamingRecognitionConfig.newBuilder().setConfig(
                            getConfig()).setSingleUtterance(false).setInterimResults(
                            property.interimResult).build()).build())
                }
                stream?.send(builder.build())
            }catch (e : Exception){
                e.printStackTrace()
                Logger.w("write audio exception : ${e.message}")
                // running is not cleared here, so every later chunk is tried again and can report
                // 5026 again.
                onError(5026)
            }
        }
    }

    override fun stop() {
        try {
            // Cleared before closeSend, so an error caused by the close is reported and does not
            // reopen the stream.
            running = false
            stream?.closeSend()
        } catch (e: Exception) {
            Logger.e("stream recognize exception : ${e.message}")
        }
    }

    private val mObserver = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onResponse(response: StreamingRecognizeResponse?) {
            val text = getResultText(response)
            // Computed once and reused, so in both modes end is true exactly when isFinish sees a
            // final response.
            val end = isFinish(response)
            if (property.interimResult) {
                if (end) {
                    //从谷歌接口那边拿回的数据回应如果是空，则跳过，不做回应
                    if (!text.isNullOrEmpty()) {
                        // Receiving text shows the stream works again, which allows one more reset
                        // after a later error.
                        resetAllowed.set(true)
                        onResult(RecognitionResult(property.language, text, property.session, true, end))
                    }
                } else {
                    onInterimResults(text)
                }
            } else {
                //从谷歌接口那边拿回的数据回应如果是空，则跳过，不做回应
                if (!text.isNullOrEmpty()) {
                    resetAllowed.set(true)
                    // Without interim mode, partial and final texts both pass through, and end
                    // tells them apart.
                    onResult(RecognitionResult(property.language, text, property.session, true, end))
                }
            }
        }

        override fun onComplete() {
            // No closing empty result is sent here, unlike the short recognizer.
            onFinished()
        }

        override fun onError(t: Throwable?) {
            // After stop() nothing would close a new stream, so the error is reported instead.
            if (running && resetAllowed.compareAndSet(true,false)) {
                Logger.d("recognize exception, reset speech api")
                mSpeechApi = resetSpeechApi()
                // start() swaps in a new stream and resets firstRequest. Audio sent on the failed
                // stream is not sent again.
                start()
            } else {
                Logger.e(t, "speech recognize error")
                onError(5009)
            }
        }

        override fun onStart(controller: StreamController?) {
        }
    }
}
