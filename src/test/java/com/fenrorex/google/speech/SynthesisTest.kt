/*
 * Drives GoogleSynthesis and GoogleSynthesisV2 over the network and checks the callbacks they
 * report into one Events queue. listened registers a synthesis callback and a TTS audio callback
 * that turn each call into a string, and next gathers a given number of them into a set, because
 * their order is not fixed. Expected MP3 audio is compared with bytes fetched directly from
 * translate_tts, and the file at Constant.PATH_SYNTHESIS_AUDIO must hold the same bytes. The V2
 * test switches Network.hasNetwork off and restores it in finally, so later tests still see a
 * network.
 */
package com.fenrorex.google.speech

import com.fenrorex.google.speech.TestHost.ENGLISH
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.LanguageISO
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.google.cloud.texttospeech.v1.TextToSpeechClient
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SynthesisTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = Events()
    /**
     * Holds the audio from the last onMP3Audio call; it is reset to empty before the check that no
     * audio arrives after a stop.
     */
    private var mp3 = ByteArray(0)
    private val path = Constant.PATH_SYNTHESIS_AUDIO

    private fun <T : ISynthesis> T.listened(): T = apply {
        callback(object : ISynthesisCallback {
            override fun onStarted(session: Int) { events.add("started $session") }
            override fun onFinished() { events.add("finished") }
            override fun onError(session: Int, code: Int) { events.add("error $session $code") }
            override fun onMP3Audio(audio: ByteArray) { mp3 = audio; events.add("mp3") }
        })
        ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(session: Int, provider: Int, path: String) { events.add("tts $session $provider $path") }
        })
    }

    /**
     * Each of the count events is waited for in turn, for at most 60 s apiece; the set drops their
     * order and any repeats.
     */
    private fun next(count: Int) = List(count) { events.next() }.toSet()

    private fun translateTts(text: String) = OkHttpClient().newCall(Request.Builder().url(
            "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&q=${URLEncoder.encode(text, "utf-8")}&tl=en").build())
            .execute().body()!!.bytes()

    @Test
    fun googleSynthesisSpeaksEachPieceAndAgainAfterStop() {
        val first = "The weather is very nice today, and the sun is shining over the town."
        val second = "We are going to the beach this afternoon."
        val synthesis = GoogleSynthesis(context).listened()
        synthesis.startSynthesis(SynthesisData(1, ENGLISH, "$first $second"))
        assertEquals(setOf("started 1", "finished", "tts 1 1 $path", "mp3"), next(4))
        // Expects the text to be spoken as two requests, one per sentence, with the MP3 answers
        // joined in that order.
        assertArrayEquals(translateTts(first) + translateTts(second), mp3)
        assertArrayEquals(mp3, File(path).readBytes())

        synthesis.stopSynthesis()
        synthesis.startSynthesis(SynthesisData(2, ENGLISH, "Hello again."))
        assertEquals(setOf("started 2", "finished", "tts 2 1 $path", "mp3"), next(4))
        assertArrayEquals(translateTts("Hello again."), mp3)

        // a language with no synthesis code: Google answers with an error page, which is no MP3
        synthesis.startSynthesis(SynthesisData(7, Language(4, LanguageISO("xx")), "Hello again."))
        // Only the error event is expected here: a started, finished or audio event for session 7
        // arriving first would fail this check.
        assertEquals("error 7 5010", events.next())
    }

    @Test
    fun googleSynthesisV2() {
        val synthesis = GoogleSynthesisV2(context).autoPlay(true).listened()
        synthesis.startSynthesis(SynthesisData(1, ENGLISH, "Hello world."))
        assertEquals(setOf("started 1", "finished", "tts 1 1 $path", "mp3"), next(4))
        assertEquals(0xFF, mp3[0].toInt() and 0xFF) // an MP3 frame
        assertArrayEquals(mp3, File(path).readBytes())

        synthesis.autoPlay(false).startSynthesis(SynthesisData(2, ENGLISH, "Hello world."))
        // With autoPlay off there is no started event, and the other three must come in this
        // order.
        assertEquals(listOf("finished", "tts 2 1 $path", "mp3"), List(3) { events.next() })

        mp3 = ByteArray(0)
        synthesis.putSynthesis(SynthesisData(4, ENGLISH, "Hello world."))
        synthesis.stopSynthesis()
        // Three seconds give a pending answer time to arrive; mp3 staying empty shows that none
        // was delivered.
        Thread.sleep(3000)
        assertEquals(0, mp3.size) // what was pending is cancelled, or its answer dropped

        val client = TestHost.awaitField(synthesis, "speechApi") as TextToSpeechClient
        Network.hasNetwork = false
        try {
            synthesis.startSynthesis(SynthesisData(3, ENGLISH, "Hello world."))
            // until skips any events queued before this error, so leftovers from earlier sessions
            // do not fail the check.
            assertEquals("error 3 1007", events.until("error 3"))
            assertTrue(client.awaitTermination(10, TimeUnit.SECONDS)) // the client rebuilt after the error replaces it
        } finally {
            Network.hasNetwork = true
        }
    }
}
