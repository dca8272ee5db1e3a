/*
 * Drives the three recognizer classes of this package directly against one SpeechClient from
 * TestHost. A single callback turns every event into a string in an Events queue, and the test
 * reads that queue in order to check each session's exact sequence. Sessions 1 to 3 send known
 * speech and expect the file, short and stream result shapes. Sessions 4 to 6 send WAV_22K and
 * each expect one 5009.
 */
package com.fenrorex.google.speech

import com.fenrorex.google.speech.TestHost.ENGLISH
import com.fenrorex.universal.speech.RecognitionResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 001's recognizers, driven by a caller who brings its own SpeechClient. */
@RunWith(RobolectricTestRunner::class)
class DirectRecognizerTest {
    @Test
    fun fileShortAndStream() {
        val client = TestHost.speechClient(RuntimeEnvironment.getApplication())
        val audio = TestHost.HELLO.readBytes()
        val events = Events()
        val callback = object : ICallback {
            override fun onFinished(session: Int) { events.add("finished $session") }
            override fun onResult(result: RecognitionResult) { events.add("result ${result.session} '${result.text}' end=${result.end}") }
            override fun onInterimResults(session: Int, langId: Int, result: String?) { events.add("interim $session") }
            override fun onVolume(session: Int, volume: Int) { events.add("volume $session") }
            override fun onTimeout(session: Int) { events.add("timeout $session") }
            override fun onError(session: Int, code: Int) { events.add("error $session $code") }
            // A null here would leave a reset recognizer with no client; in these runs each stream
            // error comes after stop, so the stopped flag skips the reset.
            override fun resetSpeechApi() = null
        }

        // The recognize call runs on the record thread pool, so these events arrive from another
        // thread.
        FileRecognizer(1, ENGLISH, client).apply { mCallback = callback }.start(audio)
        assertEquals("result 1 'hello world' end=true", events.next())
        assertEquals("finished 1", events.next())

        ShortRecognizer(2, ENGLISH, client).apply { mCallback = callback; start(); writeAudio(audio); stop() }
        assertEquals("result 2 'hello world' end=false", events.next())
        // Short mode adds this empty final result on completion; stream mode, at session 3, only
        // finishes.
        assertEquals("result 2 '' end=true", events.next())
        assertEquals("finished 2", events.next())

        StreamRecognizer(3, ENGLISH, client).apply { mCallback = callback; start(); writeAudio(audio); stop() }
        assertEquals("result 3 'hello world' end=true", events.next())
        assertEquals("finished 3", events.next())

        // audio that Google refuses: the failed call, and the streams that fail after the stop, are reported
        FileRecognizer(4, ENGLISH, client).apply { mCallback = callback }.start(TestHost.WAV_22K)
        assertEquals("error 4 5009", events.next())
        ShortRecognizer(5, ENGLISH, client).apply { mCallback = callback; start(); writeAudio(TestHost.WAV_22K); stop() }
        assertEquals("error 5 5009", events.next())
        StreamRecognizer(6, ENGLISH, client).apply { mCallback = callback; start(); writeAudio(TestHost.WAV_22K); stop() }
        assertEquals("error 6 5009", events.next())
    }
}
