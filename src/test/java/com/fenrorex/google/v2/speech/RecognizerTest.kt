/*
 * Runs FileRecognizer, ShortRecognizer and StreamRecognizer against a SpeechClient built from the
 * bundled credential. Each is subclassed here with callbacks that log into one shared Events
 * queue. Each takes a session number, which onFinished reports back. FileRecognizer takes its
 * audio whole in start, while the other two need start, writeAudio and stop in that order.
 */
package com.fenrorex.google.v2.speech

import com.fenrorex.google.speech.Events
import com.fenrorex.google.speech.TestHost
import com.fenrorex.google.speech.TestHost.ENGLISH
import com.fenrorex.universal.speech.RecognitionResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 006's abstract recognizers, subclassed by a caller who brings its own SpeechClient. */
@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    @Test
    fun fileShortAndStream() {
        val client = TestHost.speechClient(RuntimeEnvironment.getApplication())
        val audio = TestHost.HELLO.readBytes()
        val events = Events()

        fun file(session: Int) = object : FileRecognizer(session, ENGLISH, client) {
            override fun onError(code: Int) { events.add("error $code") }
            override fun onResult(result: RecognitionResult) { events.add("result '${result.text}' end=${result.end}") }
            override fun onFinished() { events.add("finished $session") }
        }
        file(1).start(audio)
        assertEquals("result 'hello world' end=true", events.next())
        assertEquals("finished 1", events.next())

        // a second of silence, which Google answers with no results
        file(4).start(ByteArray(32000))
        // 32000 zero bytes are one second at 16 kHz with two bytes a sample; an answer with no
        // results still gives one empty final result.
        assertEquals("result '' end=true", events.next())
        assertEquals("finished 4", events.next())

        // audio that Google refuses: the failed call is reported
        file(5).start(TestHost.WAV_22K)
        // No result or finished event may come before the error for this session.
        assertEquals("error 5009", events.next())

        object : ShortRecognizer(2, ENGLISH, client) {
            override fun onError(code: Int) { events.add("error $code") }
            override fun onResult(result: RecognitionResult) { events.add("result '${result.text}' end=${result.end}") }
            override fun onFinished() { events.add("finished $session") }
        }.apply { start(); writeAudio(audio); stop() }
        // ShortRecognizer reports the transcript as a non-final result, then an empty final one,
        // and only then finishes.
        assertEquals("result 'hello world' end=false", events.next())
        assertEquals("result '' end=true", events.next())
        assertEquals("finished 2", events.next())

        object : StreamRecognizer(3, ENGLISH, client) {
            override fun onError(code: Int) { events.add("error $code") }
            override fun onResult(result: RecognitionResult) { events.add("result '${result.text}' end=${result.end}") }
            override fun onFinished() { events.add("finished $session") }
        }.apply { start(); writeAudio(audio); stop() }
        assertEquals("result 'hello world' end=true", events.next())
        assertEquals("finished 3", events.next())
    }
}
