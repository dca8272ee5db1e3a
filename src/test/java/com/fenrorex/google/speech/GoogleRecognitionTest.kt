/*
 * Tests GoogleRecognition through its callback interface. Every event becomes a string in one
 * Events queue, and the test reads the queue in order. Mode 2 reads a file named in the config.
 * Modes 0 and 1 take audio chunks through writeAudio until stopRecognition. Each test waits for
 * the provider to build its speechClient field before starting a session.
 */
package com.fenrorex.google.speech

import android.os.Looper
import com.fenrorex.google.speech.TestHost.ENGLISH
import com.fenrorex.google.speech.TestHost.HELLO
import com.fenrorex.google.speech.TestHost.WAV_22K
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleRecognitionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh queue and provider.
     */
    private val events = Events()
    private val recognition = GoogleRecognition(RuntimeEnvironment.getApplication()).also {
        it.callback(object : IRecognitionCallback {
            override fun onError(session: Int, code: Int) { events.add("error $session $code") }
            override fun onResult(result: RecognitionResult) { events.add("result ${result.session} '${result.text}' end=${result.end}") }
            override fun onInterimResult(result: InterimRecognizeResult) { events.add("interim ${result.sessionId} '${result.text}'") }
            override fun onFinished(session: Int) { events.add("finished $session") }
            override fun onVolume(session: Int, volume: Int) { events.add("volume $session") }
        })
    }

    /**
     * The init block runs after the property initializers above, so recognition already exists
     * when it is awaited.
     */
    init {
        // The client is built in the background when the provider is made: start once it is there.
        TestHost.awaitField(recognition, "speechClient")
    }

    private fun speak(session: Int, mode: Int, audio: ByteArray = HELLO.readBytes()) {
        recognition.startRecognition(RecognizeConfig(session, ENGLISH, mode))
        // The audio is sent in 3200-byte slices: a 7000-byte clip goes as 3200, 3200 and 600
        // bytes, with the last slice cut short by minOf.
        for (start in audio.indices step 3200) recognition.writeAudio(audio.copyOfRange(start, minOf(start + 3200, audio.size)))
        recognition.stopRecognition()
    }

    @Test
    fun fileMode() {
        recognition.startRecognition(RecognizeConfig(1, ENGLISH, 2, HELLO.path))
        // In file mode a volume event comes before the result.
        assertEquals("volume 1", events.next())
        assertEquals("result 1 'hello world' end=true", events.next())
        assertEquals("finished 1", events.next())

        recognition.startRecognition(RecognizeConfig(2, ENGLISH, 2, File.createTempFile("empty", ".pcm").path))
        // An empty file ends in 1005 with no volume event and no finish.
        assertEquals("error 2 1005", events.next())

        // Google answers a second of silence with no results: an empty final result all the same
        val silence = File.createTempFile("silence", ".pcm").apply { writeBytes(ByteArray(32000)) }
        // These are 32000 zero bytes, which still produce a volume event first.
        recognition.startRecognition(RecognizeConfig(6, ENGLISH, 2, silence.path))
        assertEquals("volume 6", events.next())
        assertEquals("result 6 '' end=true", events.next())
        assertEquals("finished 6", events.next())

        // a WAV file at a rate the config does not give: Google refuses it
        val wav = File.createTempFile("wav22k", ".wav").apply { writeBytes(WAV_22K) }
        // The volume event before 5009 shows the file was read and only the recognize call failed.
        recognition.startRecognition(RecognizeConfig(7, ENGLISH, 2, wav.path))
        assertEquals("volume 7", events.next())
        assertEquals("error 7 5009", events.next())
    }

    @Test
    fun shortMode() {
        speak(3, 0)
        // The interim event comes before the final result with end=false.
        assertEquals("interim 3 'hello world'", events.next())
        assertEquals("result 3 'hello world' end=false", events.next())
        assertEquals("result 3 '' end=true", events.next())
        assertEquals("finished 3", events.next())

        // refused only after the stop: reported, not restarted on a stream that nothing closes
        speak(8, 0, WAV_22K)
        // Exactly one error is expected, with no restart and no finish.
        assertEquals("error 8 5009", events.next())
    }

    @Test
    fun streamMode() {
        speak(4, 1)
        assertEquals("interim 4 'hello world'", events.next())
        // Stream mode marks its transcript end=true and adds no empty result before finishing.
        assertEquals("result 4 'hello world' end=true", events.next())
        assertEquals("finished 4", events.next())

        speak(9, 1, WAV_22K)
        assertEquals("error 9 5009", events.next())
    }

    @Test
    fun shortModeWithoutFinalAnswerWithin5sIs1006() {
        speak(5, 0)
        // Advancing the main looper by 5 seconds lets work posted for that time run; with no final
        // answer within that time, session 5 is expected to end in 1006.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("error 5 1006", events.until("error"))
    }
}
