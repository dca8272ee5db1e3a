/*
 * Turns text into MP3 speech by making OkHttp requests to an HTTP text-to-speech endpoint, then
 * plays the result through an MP3Player and/or hands it to callbacks. startSynthesis and
 * putSynthesis both queue a task on the synthesis thread pool from ExecutorManager; when autoClean
 * is on, startSynthesis first drops pending tasks and clears playback. Each task splits the text
 * with splitSpeakText, fetches the pieces one after another, concatenates the returned bytes and
 * delivers the whole clip once. The synthesizing flag is shared between callers and worker
 * threads: stopSynthesis clears it to break the fetch loop and to keep the clip from playing.
 */
package com.fenrorex.google.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.logger.ExceptionBody
import com.fenrorex.universal.logger.ExceptionManage
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayer
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.MP3Player
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.SpeechUtils
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

class GoogleSynthesis(private val context: Context) : ISynthesis {
    /**
     * Base query; synthesize appends the per-piece parameters to it.
     */
    private val url = "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&ttsspeed=1"

    /**
     * Read only by startSynthesis; putSynthesis always appends behind work already queued.
     */
    private var autoClean = true
    private var autoPlay = true
    private var synthesisCallback: ISynthesisCallback? = null
    private var ttsCallback: ITTSAudioCallback? = null
    private var player: IPlayer? = null
    private var httpClient: OkHttpClient? = null
    /**
     * Set true on every enqueue and cleared only by stopSynthesis; the worker checks it before
     * each request and again before playing.
     */
    private var synthesizing = false
    /**
     * Holds the most recent request, so stopSynthesis can cancel the one in flight.
     */
    private var call: Call? = null

    init {
        initPlayer()
        initHttpClient()
    }

    private fun initPlayer() {
        player = MP3Player(context)
        player?.callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) {
                synthesisCallback?.onStarted(sessionId)
            }

            override fun onPlayerFinished(sessionId: Int) {
                synthesisCallback?.onFinished()
            }

            override fun onPlayerFailure(sessionId: Int, errorCode: Int) {
                synthesisCallback?.onError(sessionId, errorCode)
            }
        })
        // Playback is started once here; later clips reach the player through writeAudio.
        player?.startPlay()
    }

    private fun initHttpClient() {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        httpClient = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(6 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(6 * 1000, TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * Looked up on every use rather than cached, so queue.clear and shutdownNow act on whatever
     * pool ExecutorManager.build() returns at that moment.
     */
    private fun synthesisExecutor(): ThreadPoolExecutor = ExecutorManager.build().synthesisThread

    override fun autoCleanPlay(autoClean: Boolean): ISynthesis {
        this.autoClean = autoClean
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.synthesisCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.ttsCallback = callback
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlay = autoPlay
        return this
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        if (autoClean) {
            // Clearing the queue drops only tasks that have not started; a task already running
            // carries on.
            synthesisExecutor().queue.clear()
            player?.cleanPlay()
        }
        enqueueSynthesis(data)
        // Always returns true; failures are reported only through synthesisCallback.
        return true
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        enqueueSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        player?.cleanPlay()
        if (synthesizing) {
            synthesizing = false
            call?.cancel()
            // Runs only while synthesizing is true: a second stopSynthesis call in a row only
            // clears playback. shutdownNow interrupts running work and removes queued tasks.
            synthesisExecutor().shutdownNow()
        }
    }

    override fun destroy() {
        stopSynthesis()
        player?.destroy()
        player = null
    }

    private fun enqueueSynthesis(data: SynthesisData) {
        synthesizing = true
        synthesisExecutor().execute {
            synthesize(data)
        }
    }

    private fun synthesize(data: SynthesisData) {
        try {
            val text = data.text
            // Null or empty text ends the task silently, without any callback.
            if (TextUtils.isEmpty(text)) return

            val split = SpeechUtils.splitSpeakText(text, 100)
            val count = split.size
            if (count > 0) {
                val iso = ConfigUtils.getSynthesisISO(context, 1, data.language.id)
                val language = iso?.language
                val sessionId = data.sessionId
                var audio: ByteArray? = null
                // Each chunk is requested separately and the MP3 pieces are concatenated
                for (i in 0 until count) {
                    // Checked before every request, so a stop takes effect between pieces.
                    if (!synthesizing) break
                    val item = split[i]
                    val length = item.length
                    if (length <= 0) continue
                    val build = StringBuffer(url)
                    // Example: for the second of 3 pieces with text "hello", the appended query is
                    // total=3, idx=1, textlen=5, then q=hello and tl set to the configured
                    // language.
                    build.append("&total=$count")
                    build.append("&idx=$i")
                    build.append("&textlen=$length")
                    build.append("&q=" + URLEncoder.encode(item, "utf-8"))
                    build.append("&tl=" + language)
                    val request = Request.Builder().url(build.toString()).get().build()
                    call = httpClient!!.newCall(request)
                    // The request blocks this worker thread; a cancelled or timed-out call throws
                    // IOException, which ends the whole task in the catch block.
                    val response = call?.execute()
                    val responseBody = response?.body()
                    if (responseBody == null) {
                        Logger.d("google tts, response is null")
                        synthesisCallback?.onError(sessionId, 5010)
                        // The failed piece is skipped; the remaining pieces are still requested,
                        // and the joined audio lacks it.
                        continue
                    }
                    val bytes = responseBody.bytes()
                    // An error status (a rate limit, say) carries an error page, not MP3: reported
                    // like a missing body, and left out of the audio.
                    if (bytes == null || response?.isSuccessful != true) {
                        Logger.d("google tts, response failed")
                        synthesisCallback?.onError(sessionId, 5010)
                        continue
                    }
                    // Grows the buffer by copying: with 1000 bytes so far and a 400-byte piece, a
                    // 1400-byte array gets the old bytes at 0–999 and the new ones at 1000–1399.
                    val currentByte: ByteArray? = audio
                    val currentLength = currentByte?.size ?: 0
                    audio = ByteArray(currentLength + bytes.size)
                    if (currentLength > 0) {
                        System.arraycopy(currentByte, 0, audio, 0, currentLength)
                    }
                    System.arraycopy(bytes, 0, audio, currentLength, bytes.size)
                }
                // audio stays null when every piece failed or the loop stopped before any success;
                // then no audio callback and no onFinished is sent.
                audio?.let {
                    if (autoPlay && synthesizing) {
                        player?.writeAudio(AudioData(sessionId, it))
                    }
                    if (ttsCallback != null) {
                        notifyTtsAudio(sessionId, 1, it)
                    }
                    synthesisCallback?.onMP3Audio(it)
                    // With autoPlay on, onFinished comes from the player's finish event instead.
                    if (!autoPlay) synthesisCallback?.onFinished()
                }
            }
        } catch (e: IOException) {
            // Network failures and cancelled calls land here: the error goes to the callback, and
            // an ExceptionBody with the language id and message is queued.
            e.printStackTrace()
            synthesisCallback?.onError(data.sessionId, 5002)
            val exceptionBody = ExceptionBody()
            exceptionBody.modules = 2
            exceptionBody.detail = "Provider 1 language ${data.language.id}, synthesis exception : ${e.message}"
            ExceptionManage.putException(exceptionBody)
        }
    }

    private fun notifyTtsAudio(sessionId: Int, provider: Int, audio: ByteArray) {
        // Every clip is written to the same fixed path, replacing the previous one; the callback
        // fires only if the write succeeds.
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audio)) {
            ttsCallback?.onTTSAudio(sessionId, provider, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }
}
