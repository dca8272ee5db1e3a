/*
 * Checks that GoogleToken builds its speech gRPC stub from a fetched token and shares it. First
 * getSpeechApiSynch gives null, and then the bundled credential is configured again. A screen-on
 * broadcast makes GoogleToken fetch a token in the background, which the test waits for by polling
 * its private speechApi field. The stub is then used for a recognize call on the bundled 16 kHz
 * recording. An IGRecognizer built on the same context must hand back that very stub.
 */
package com.fenrorex.google.speech

import android.content.Intent
import android.os.Looper
import com.fenrorex.universal.speech.RecognitionResult
import com.google.cloud.speech.v1.RecognitionAudio
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.RecognizeRequest
import com.google.cloud.speech.v1.RecognizeResponse
import com.google.protobuf.ByteString
import io.grpc.stub.StreamObserver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleTokenTest {
    @Test
    fun speechStubCarriesTheFetchedToken() {
        val context = RuntimeEnvironment.getApplication()
        // A configured key comes before the bundled credential: a malformed one gives no token.
        TestHost.configure(context, recognizerKey = """{"type": "service_account"}""")
        val token = GoogleToken.getInstance(context)
        assertNull(token.getSpeechApiSynch())

        // Screen on: the expired token is fetched again in the background, with the bundled credential.
        TestHost.configure(context)
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Under Robolectric, the broadcast reaches its receivers only when the main looper is
        // idled; the token is then fetched in the background, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idle()
        val stub = TestHost.awaitField(token, "speechApi")
        assertSame(stub, token.getSpeechApiSynch())
        val answer = CompletableFuture<RecognizeResponse>()
        token.getSpeechApiSynch()!!.recognize(RecognizeRequest.newBuilder()
                .setConfig(RecognitionConfig.newBuilder().setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                        .setSampleRateHertz(16000).setLanguageCode("en-US"))
                .setAudio(RecognitionAudio.newBuilder().setContent(ByteString.copyFrom(TestHost.HELLO.readBytes())))
                .build(), object : StreamObserver<RecognizeResponse> {
            override fun onNext(value: RecognizeResponse) { answer.complete(value) }
            override fun onError(t: Throwable) { answer.completeExceptionally(t) }
            override fun onCompleted() {}
        })
        // The observer completes the future with the first response; get waits at most 60 s and
        // rethrows any failure passed to onError.
        assertEquals("hello world", answer.get(60, TimeUnit.SECONDS).resultsList[0].alternativesList[0].transcript)

        val recognizer = object : IGRecognizer(context, TestHost.ENGLISH) {
            override fun onError(error: Int) {}
            override fun onResult(result: RecognitionResult) {}
        }
        assertSame(stub, recognizer.getSpeechApiSynch(false))
    }
}
