// Stand-in for the host app SDK's speech contracts: what the host hands a recognition or
// synthesis provider, and the callbacks through which the provider answers.
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/** recognizeMode: 0 short, 1 stream, 2 file (filePath names 16 kHz 16-bit mono PCM). */
data class RecognizeConfig(val sessionId: Int, val language: Language, val recognizeMode: Int, val filePath: String? = null)

data class RecognitionResult(val language: Language, val text: String, val session: Int, val isStream: Boolean, val end: Boolean)

data class InterimRecognizeResult(val sessionId: Int, val languageId: Int, val text: String?, val end: Boolean)

data class SynthesisData(val sessionId: Int, val language: Language, val text: String)

interface IRecognitionCallback {
    fun onError(session: Int, code: Int)
    fun onResult(result: RecognitionResult)
    fun onInterimResult(result: InterimRecognizeResult)
    fun onFinished(session: Int)
    fun onVolume(session: Int, volume: Int)
}

interface IRecognition {
    fun callback(callback: IRecognitionCallback): IRecognition
    fun destroy()
    fun getRecognitionMode(): Int
    fun isRecognition(): Boolean
    fun updateConfig(config: RecognizeConfig): IRecognition
    fun startRecognition(config: RecognizeConfig)
    fun stopRecognition()
    fun writeAudio(audio: ByteArray?)
}

interface ISynthesisCallback {
    fun onStarted(session: Int)
    fun onFinished()
    fun onError(session: Int, code: Int)
    fun onMP3Audio(audio: ByteArray)
}

interface ITTSAudioCallback {
    fun onTTSAudio(session: Int, provider: Int, path: String)
}

interface ISynthesis {
    fun autoCleanPlay(clean: Boolean): ISynthesis
    fun autoPlay(autoPlay: Boolean): ISynthesis
    fun callback(callback: ISynthesisCallback): ISynthesis
    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis
    fun startSynthesis(data: SynthesisData): Boolean
    fun putSynthesis(data: SynthesisData): Boolean
    fun stopSynthesis()
    fun destroy()
}
