/*
 * Runs recognition, translation and synthesis one after another from a single Robolectric run.
 * Each asynchronous provider reports through a callback into its own blocking queue, as text or as
 * an "error N" string, and the run thread polls that queue with a 60-second limit before going on.
 * Translation is a direct call. Any failure prints one line and returns early instead of throwing.
 */
package com.fenrorex.google.example

import com.fenrorex.google.speech.GoogleRecognition
import com.fenrorex.google.speech.GoogleSynthesisV2
import com.fenrorex.google.translate.GoogleTranslate
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.LanguageISO
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, with Robolectric as the host: recognizes the 16 kHz 16-bit mono WAV file
 * named by -Dwav, translates the transcript from English to Spanish and speaks the translation into
 * an MP3 file beside the input. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The numeric ids are what translate receives below as the source and target language ids.
     */
    private val english = Language(1, LanguageISO("en-US"))
    private val spanish = Language(2, LanguageISO("es-ES"))

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // With no -Dwav property the elvis branch prints the usage line and returns from run, so
        // nothing else happens.
        val input = File(System.getProperty("wav") ?: return println("usage: -Dwav=FILE"))
        // The host's configuration, with its Translate key (the Google stand-in takes any).
        val config = ConfigUtils::class.java.getResourceAsStream(ConfigUtils.FILE_NAME)!!.reader().readText()
        // The bundled configuration is copied into filesDir with its empty keys object replaced by
        // one holding a translate key; if the resource does not contain that exact text, replace
        // changes nothing and the copy is written as it is.
        File(context.filesDir, ConfigUtils.FILE_NAME).writeText(config.replace("\"keys\": {}", "\"keys\": {\"1\": {\"translate\": \"example-key\"}}"))

        // Results and errors share this queue, so the check after the poll tells them apart by the
        // "error" prefix.
        val answers = LinkedBlockingQueue<String>()
        val recognition = GoogleRecognition(context).callback(object : IRecognitionCallback {
            override fun onError(session: Int, code: Int) { answers.add("error $code") }
            override fun onResult(result: RecognitionResult) { answers.add(result.text) }
            override fun onInterimResult(result: InterimRecognizeResult) {}
            override fun onFinished(session: Int) {}
            override fun onVolume(session: Int, volume: Int) {}
        })
        Thread.sleep(3000) // the provider builds its client in the background, as at a host's start
        // Mode 2 with a path is the file mode the recognition tests also use.
        recognition.startRecognition(RecognizeConfig(1, english, 2, input.path))
        // poll gives null after 60 seconds with no answer, and only the first message is read.
        val transcript = answers.poll(60, TimeUnit.SECONDS)
        // The recognizer is destroyed before the answer is checked, so it is released on the error
        // paths too.
        recognition.destroy()
        if (transcript == null || transcript.startsWith("error")) return println("recognition: ${transcript ?: "no answer"}")
        println("transcript: $transcript")

        val translation = GoogleTranslate(context).translate(1, transcript, english.id, spanish.id)
        if (translation.code != 0) return println("translation: error ${translation.code}")
        // Only the first translation result is used, and !! throws if the list is null even though
        // code is 0.
        val spanishText = translation.translateResults!![0].text
        println("translation: $spanishText")

        // For /tmp/a.wav this gives /tmp/a.es.mp3; a name with no parent directory falls back to
        // ".".
        val mp3 = File(input.parentFile?.path ?: ".", input.nameWithoutExtension + ".es.mp3")
        val spoken = LinkedBlockingQueue<String>()
        val synthesis = GoogleSynthesisV2(context).autoPlay(false).callback(object : ISynthesisCallback {
            override fun onStarted(session: Int) {}
            override fun onFinished() {}
            override fun onError(session: Int, code: Int) { spoken.add("error $code") }
            // Each call writes the whole file again with the bytes it is given.
            override fun onMP3Audio(audio: ByteArray) { mp3.writeBytes(audio); spoken.add("${mp3.path} (${audio.size} bytes)") }
        })
        synthesis.startSynthesis(SynthesisData(2, spanish, spanishText))
        // This prints the path and size, the error, or "no answer" after 60 seconds.
        println("speech: ${spoken.poll(60, TimeUnit.SECONDS) ?: "no answer"}")
        synthesis.destroy()
    }
}
