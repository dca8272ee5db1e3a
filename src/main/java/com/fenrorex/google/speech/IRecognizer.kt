/*
 * Base for speech recognizers built on the Google Cloud Speech client. Subclasses provide start,
 * stop and writeAudio, and use the helpers here to build the recognition config, wrap audio chunks
 * and read transcripts from responses. Every event goes to mCallback tagged with the session from
 * property, and wrapping audio also reports a volume level for the chunk. Errors found in
 * streaming responses are reported to ExceptionManage as well. The client starts as
 * property.speechApi, and a new one can be requested from the callback through resetSpeechApi.
 */
package com.fenrorex.google.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.logger.ExceptionBody
import com.fenrorex.universal.logger.ExceptionManage
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.google.cloud.speech.v1.RecognitionAudio
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.RecognizeResponse
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import java.util.concurrent.ThreadPoolExecutor

abstract class IRecognizer(property: Property) {

    abstract fun start()
    abstract fun stop()
    abstract fun writeAudio(audio: ByteArray)

    var property:Property = property
    /**
     * Upper bound in bytes on how much of each chunk measureVolume examines.
     */
    private val VOLUME_MEASURE_MAX = 4096
    var mCallback: ICallback? = null
    var mSpeechApi:SpeechClient? = null

    init {
        this.mSpeechApi = property.speechApi
    }

    fun getConfig(): RecognitionConfig {


        val languageCode = ConfigUtils.getRecognizeISO(property.context, 1, property.language.id)?.language

        // Sets the expected input to LINEAR16 at 16000 Hz, with the language code looked up
        // through ConfigUtils.getRecognizeISO for the property's language id.
        return RecognitionConfig.newBuilder()
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setSampleRateHertz(16000)
                .setLanguageCode(languageCode)
                .setEnableAutomaticPunctuation(true)
                .build()
    }

    /**
     * Measures volume first, then copies the bytes into a ByteString, so the caller may reuse its
     * buffer afterwards.
     */
    fun getAudio(audio: ByteArray): RecognitionAudio {

        measureVolume(audio)
        return RecognitionAudio.newBuilder()
                .setContent(ByteString.copyFrom(audio))
                .build()
    }

    /**
     * Returns null when the response, its first result or that result's first alternative is
     * missing.
     */
    fun getResultText(response: RecognizeResponse?): String? {
        return response?.resultsList?.firstOrNull()?.alternativesList?.firstOrNull()?.transcript
    }

    /**
     * Returns the first transcript only when the error code is 0 and results exist; otherwise it
     * returns an empty string. A null response leaves code null, which counts as an error. An
     * error-free response with no results is treated as error 5010. For example, code 0 with a
     * result "hello" returns "hello" and posts nothing, while a non-zero code returns "" and posts
     * an exception.
     */
    fun getResultText(response: StreamingRecognizeResponse?): String? {
        var code:Int? = response?.error?.code
        var result:String? = ""

        if (code==0) {
            if (response?.resultsList?.isNotEmpty() == true) {
                result = response?.resultsList?.get(0)?.alternativesList?.get(0)?.transcript
            }else{
                Logger.d("stream recognize result is null")
                code = 5010
            }
        } else {
            Logger.i("stream recognize response : $response")
        }

        if (code!=0) {

            Logger.d("stream recognize error : ${response?.error?.code}, ${response?.error?.message}")
            postException("recognize error : $code, message : ${response?.error?.message}")
        }

        return result?:""
    }

    /**
     * True only when the first result is marked final; a null response or an empty result list
     * gives false.
     */
    fun isFinish(response: StreamingRecognizeResponse?): Boolean {

        if (response?.resultsList?.firstOrNull()!=null) {
            return response.resultsList.get(0).isFinal
        }

        return false
    }

    /**
     * Tags the report with module 1 and the property's language id.
     */
    fun postException(desc: String){

        val body = ExceptionBody()
        body.modules = 1
        body.detail = "Provider 1 language ${property.language.id}, $desc"
        ExceptionManage.putException(body)
    }

    fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recordThread
    }

    fun onError(code: Int) {
        mCallback?.onError(property.session, code)
    }

    fun onResult(result: RecognitionResult) {
        mCallback?.onResult(result)
    }

    fun onInterimResults(text: String?) {
        mCallback?.onInterimResults(property.session, property.language.id, text)
    }

    fun onFinished() {
        mCallback?.onFinished(property.session)
    }

    /**
     * Asks the owner for a new client. The returned client is not stored in mSpeechApi here.
     */
    fun resetSpeechApi():SpeechClient? = mCallback?.resetSpeechApi()

    fun onTimeout() {
        mCallback?.onTimeout(property.session)
    }

    /**
     * For example, a 6400-byte chunk is cut to its first 4096 bytes before measuring, and a
     * 1000-byte chunk is measured whole. An empty chunk produces no onVolume call.
     */
    private fun measureVolume(audio: ByteArray) {

        var tempBuf = audio
        val len = tempBuf.size

        if (len > 0) {
            if (VOLUME_MEASURE_MAX <= len) {
                tempBuf = tempBuf.copyOfRange(0, VOLUME_MEASURE_MAX)
            }

            val volume = Utils.volumeMeasure(tempBuf)
            mCallback?.onVolume(property.session, volume)
        }
    }
}
