package com.fenrorex.google.speech

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.LanguageISO
import com.fenrorex.universal.utils.ConfigUtils
import com.google.api.gax.core.FixedCredentialsProvider
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.SpeechSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.fail

/** What the host does for the tests: its languages, its configuration, and a log of callbacks. */
object TestHost {
    val ENGLISH = Language(1, LanguageISO("en-US"))
    val SPANISH = Language(2, LanguageISO("es-ES"))
    const val CHINESE_ID = 3
    /** "hello world", spoken by espeak-ng: raw 16 kHz 16-bit mono PCM. */
    val HELLO = File("src/test/data/hello.pcm")
    /** A second of silence as a WAV file at 22050 Hz, where the recognizers' config says 16 kHz: Google refuses it. */
    val WAV_22K: ByteArray = ByteBuffer.allocate(44 + 44100).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + 44100).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(22050)
            .putInt(44100).putShort(2).putShort(16).put("data".toByteArray()).putInt(44100).array()

    /** Writes the host's configuration with these keys of provider 1 into the app's files. */
    fun configure(context: Context, recognizerKey: String? = null, translateKey: String? = null) {
        val config = JSONObject(ConfigUtils::class.java.getResourceAsStream(ConfigUtils.FILE_NAME)!!.reader().readText())
        config.put("keys", JSONObject().put("1", JSONObject().putOpt("recognizer", recognizerKey).putOpt("translate", translateKey)))
        File(context.filesDir, ConfigUtils.FILE_NAME).writeText(config.toString())
    }

    /** Waits up to 30 s for what a provider builds in the background into its private field. */
    fun awaitField(owner: Any, name: String): Any? {
        val field = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + 30_000
        while (field.get(owner) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return field.get(owner)
    }

    fun speechClient(context: Context): SpeechClient = SpeechClient.create(SpeechSettings.newBuilder()
            .setCredentialsProvider(FixedCredentialsProvider.create(
                    GoogleCredentials.fromStream(context.resources.openRawResource(R.raw.credential)))).build())
}

/** Callbacks as they come, from any thread. */
class Events {
    private val queue = LinkedBlockingQueue<String>()

    fun add(event: String) = queue.add(event)

    /** The next event; fails after 60 s without one. */
    fun next(): String = queue.poll(60, TimeUnit.SECONDS) ?: fail("no callback within 60 s") as String

    /** Skips events until one that starts with prefix. */
    fun until(prefix: String): String {
        while (true) next().let { if (it.startsWith(prefix)) return it }
    }
}
