package com.fenrorex.google.speech

import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.FileUtils

/**
 *@package    :   com.fenrorex.google.speech
 *@describe   :   谷歌语音识别 - 文件识别
 **/
class GFileRecognizer(property: Property) : IRecognizer(property) {

    override fun start() {
        val filePath = property.filePath
        // A null or empty path returns without any callback. Only a file that reads back as zero
        // bytes reports error 1005.
        if (filePath != null && filePath.isNotEmpty()) {
            val audio = FileUtils.fileToBytes(property.filePath)
            if (audio.isNotEmpty()) {
                writeAudio(audio)
            } else {
                mCallback?.onError(property.session, 1005)
                Logger.i("file recognizer, file is invalid")
            }
        }
    }

    override fun stop() {
    }

    override fun writeAudio(audio: ByteArray) {
        // Recognition runs on the executor, so the caller never blocks. The single result is
        // always marked end = true and is followed by onFinished; a failed call gives error 5009.
        getThread().execute {
            try {
                val recognitionConfig = getConfig()
                val recognitionAudio = getAudio(audio)
                val response = mSpeechApi?.recognize(recognitionConfig, recognitionAudio)
                val text = getResultText(response)
                //统一方法统一结果给外部
                onResult(RecognitionResult(property.language, text ?: "",
                        property.session, false, end = true))
                onFinished()
            } catch (e: Exception) {
                // A failed call (network, a refused request) is reported as 5009, without a result
                Logger.e(e, "speech recognize error")
                onError(5009)
            }
        }
    }
}
