/*
 * Streams audio for one utterance to Google Cloud Speech and reports its results. start() opens a
 * streaming call that answers through mObserver, writeAudio sends the streaming config once and
 * then each audio chunk, and stop() half-closes the call. stop() also arms a 5-second timer on the
 * main looper that calls onTimeout unless a final response, completion or error cancels it first.
 * Each text result carries end = false, and completion adds an empty result with end = true. On
 * the first stream error while running, the client is replaced and the stream reopened, but this
 * happens only once per instance.
 */
package com.fenrorex.google.speech

import android.os.Handler
import android.os.Looper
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
 *@describe   :   谷歌语音识别 - 短语音识别
 **/
class GShortRecognizer(property: Property) : IRecognizer(property) {
    /**
     * Reset by each start(), so that the first request on every new stream is the config and not
     * audio.
     */
    private val firstRequest = AtomicBoolean(true)
    private var stream: ClientStream<StreamingRecognizeRequest>? = null
    /**
     * Nothing in this class sets it back to true, so onError can reopen the stream at most once.
     */
    private val resetAllowed = AtomicBoolean(true)
    //关闭超时handle
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by stop(). While false, writeAudio drops audio and onError reports the error instead
     * of reopening.
     */
    private var running = false

    @Synchronized
    override fun start() {
        // If mSpeechApi is null, stream becomes null and each later send is skipped without an
        // error.
        stream = mSpeechApi?.streamingRecognizeCallable()?.splitCall(mObserver)
        firstRequest.set(true)
        running = true
        Logger.i("start recognizer")
    }

    @Synchronized
    override fun writeAudio(audio: ByteArray) {
        if (running) {
            try {
                val builder = StreamingRecognizeRequest.newBuilder().setAudioContent(ByteString.copyFrom(audio))
                // Turns false on the first chunk, so only that chunk is preceded by the config
                // request.
                if (firstRequest.compareAndSet(true, false)) {
                    stream?.send(StreamingRecognizeRequest.newBuilder().setStreamingConfig(StreamingRecognitionConfig.newBuilder().setConfig(
                            getConfig()).setSingleUtterance(false).setInterimResults(
                            property.interimResult).build()).build())
                    Logger.i("first recognizer, isShutdown : ${mSpeechApi?.isShutdown}" +
                            ", isTerminated : ${mSpeechApi?.isTerminated}" +
                            ", isInterim : ${property.interimResult}")
                }
                stream?.send(builder.build())

            }catch (e : Exception){
                e.printStackTrace()
                Logger.w("write audio exception : ${e.message}")
                // running stays true after a failed send, so later chunks are still tried and each
                // failure reports 5026 again.
                onError(5026)
            }

        }
    }

    override fun stop() {
        running = false
        Logger.i("stop recognizer")
        try {
            // closeSend ends only the sending side, so responses and onComplete can still arrive
            // and cancel the 5000 ms timer posted below.
            stream?.closeSend()
        } catch (e: Exception) {
            Logger.e("stream recognize exception : ${e.message}")
        }
        //延时触发超时处理
        handler.postDelayed(timeoutTask, 5000)
    }

    private val mObserver = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onResponse(response: StreamingRecognizeResponse?) {
            val text = getResultText(response)
            if (property.interimResult) {
                // With interim results on, only final responses cancel the timer and emit text.
                // Other responses go to onInterimResults, even with empty text.
                if (isFinish(response)) {
                    handler.removeCallbacks(timeoutTask)
                    if (!text.isNullOrEmpty()) {
                        onResult(RecognitionResult(property.language, text,
                                property.session, false, end = false))
                    }
                } else {
                    onInterimResults(text)
                }
            } else {
                // Without interim results, any response cancels the timer, even one whose text is
                // empty.
                handler.removeCallbacks(timeoutTask)
                if (!text.isNullOrEmpty()) {
                    onResult(RecognitionResult(property.language, text,
                            property.session, false, end = false))
                }
            }
        }

        override fun onComplete() {
            handler.removeCallbacks(timeoutTask)
            // Closing marker: empty text with end = true, after all text results have gone out
            // with end = false.
            onResult(RecognitionResult(property.language, "", property.session, false, end = true))
            onFinished()
        }

        override fun onError(t: Throwable?) {
            handler.removeCallbacks(timeoutTask)
            // After stop() nothing would close a new stream, so the error is reported instead.
            if (running && resetAllowed.compareAndSet(true,false)) {
                Logger.d("recognize exception, reset speech api")
                // The failed stream is not replayed, so audio already sent on it is not recognized
                // again.
                mSpeechApi = resetSpeechApi()
                firstRequest.set(true)
                start()
            } else {
                Logger.e(t, "speech recognize error")
                onError(5009)
            }
            // Runs on both paths, whether the stream was reopened or the error reported.
            postException("recognize exception : ${t?.message}")
        }

        override fun onStart(controller: StreamController?) {

        }
    }

    //处理识别不到语音结果超时
    private val timeoutTask = Runnable {
        // Runs on the main thread 5 s after stop() when no final response, completion or error
        // came first.
        onTimeout()
    }
}
