/*
 * Turns text into spoken MP3 audio through the Google Cloud Text-to-Speech client and can also
 * play it. Each request runs as a task on the shared synthesis executor. The task builds a
 * request, waits up to five seconds on the call's future, then passes the bytes to the player, the
 * file-based audio listener and the synthesis callback. The client is created lazily under a lock
 * and rebuilt whenever isResetApi is set, which happens on network changes and after failed
 * requests. stopSynthesis clears the synthesizing flag, cancels in-flight futures and drops queued
 * tasks, so results arriving afterwards are discarded.
 */
package com.fenrorex.google.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.MP3Player
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.google.api.core.ApiFuture
import com.google.api.gax.core.CredentialsProvider
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.texttospeech.v1.AudioConfig
import com.google.cloud.texttospeech.v1.AudioEncoding
import com.google.cloud.texttospeech.v1.SsmlVoiceGender
import com.google.cloud.texttospeech.v1.SynthesisInput
import com.google.cloud.texttospeech.v1.SynthesizeSpeechRequest
import com.google.cloud.texttospeech.v1.SynthesizeSpeechResponse
import com.google.cloud.texttospeech.v1.TextToSpeechClient
import com.google.cloud.texttospeech.v1.TextToSpeechSettings
import com.google.cloud.texttospeech.v1.VoiceSelectionParams
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class GoogleSynthesisV2(private val context: Context):ISynthesis {

    /**
     * Keyed by session id. Executor tasks write it while stopSynthesis iterates it from the
     * calling thread, and a ConcurrentHashMap allows both at once. An entry exists only while its
     * request is awaited.
     */
    private val pendingFutures = ConcurrentHashMap<Int, ApiFuture<SynthesizeSpeechResponse>>()
    private var ttsAudioListener:ITTSAudioCallback? = null
    private var mCallback: ISynthesisCallback? = null
    private var player: MP3Player? = null
    private var autoPlayEnabled = false
    private var autoCleanEnabled = false
    private var speechApi: TextToSpeechClient? = null
    /**
     * When true, the next getSpeechApi call shuts down the current client and builds a new one,
     * then clears the flag.
     */
    private var isResetApi = false

    /**
     * Checked by handleResponse. stopSynthesis clears it and every runSynthesis sets it again, so
     * a response arriving after a stop is dropped unless new work was queued in between.
     */
    private var synthesizing = false

    init {
        this.player = MP3Player(context)

        // Player events are forwarded to mCallback; the finish event is passed on without its
        // session id.
        this.player!!.callback(object : IPlayerCallback {
            override fun onPlayerStarted(session: Int) {

                mCallback?.onStarted(session)
            }

            override fun onPlayerFinished(session: Int) {

                mCallback?.onFinished()
            }

            override fun onPlayerFailure(session: Int, code: Int) {

                mCallback?.onError(session, code)
            }
        })

        // The player is started once here, and handleResponse only writes audio to it later.
        this.player!!.startPlay()

        // Building the client reads credentials, so it runs on the synthesis executor instead of
        // the constructing thread.
        getSynthesisExecutor().execute {
            Logger.i("init synthesis, getSpeechApi")
            getSpeechApi()
        }

        Network.register(this.javaClass.name, object : Network.ICallback{
            override fun onNetworkTransform(connected: Boolean, type: Int) {

                // On reconnect the client is rebuilt at once. On disconnect only the flag is set,
                // so the rebuild waits for the next getSpeechApi call.
                if (connected){
                    getSynthesisExecutor().execute {
                        isResetApi = true
                        Logger.i("network connected, synthesis getSpeechApi")
                        getSpeechApi()
                    }
                }else{
                    isResetApi = true
                }
            }
        })
    }

    /**
     * speechApi is shut down but not cleared. A later getSpeechApi would rebuild it, since a
     * shut-down client counts as unusable.
     */
    override fun destroy() {

        stopSynthesis()
        player?.destroy()
        player = null
        speechApi?.shutdown()
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        autoPlayEnabled = autoPlay
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        autoCleanEnabled = clean
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        mCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        ttsAudioListener = callback
        return this
    }

    /**
     * Replaces whatever is playing or pending with this text, whereas putSynthesis queues it
     * behind existing work.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        stopSynthesis()
        runSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        synthesizing = false
        player?.stopPlay()
        for ((key, value) in pendingFutures){

            if (!value.isDone){
                value.cancel(true)
                Logger.i("cancel text to speech, session = $key")
            }else{
                Logger.i("future is done")
            }
        }
        // Drops tasks not yet started on the shared synthesis executor, including any queued
        // client rebuild. The running task is not interrupted, but its future was cancelled above,
        // so its future.get throws and that task reports error 5003.
        getSynthesisExecutor().queue.clear()
    }

    override fun putSynthesis(data: SynthesisData): Boolean {

        runSynthesis(data)
        return true
    }

    /**
     * Two paths end in notifyError: no network gives 1007, and any exception gives 5003, including
     * the 5000 ms timeout and cancellation. notifyError also rebuilds the client.
     */
    private fun runSynthesis(data: SynthesisData){
        this.synthesizing = true
        Logger.i("synthesis start...")
        getSynthesisExecutor().execute {

            try {
                if (Network.hasNetwork){
                    synthesize(data)
                }else{

                    notifyError(data.sessionId, 1007)
                    Logger.w("synthesis failure, check network is false")
                }

            } catch (e: Exception) {

                e.printStackTrace()

                Logger.e(e, "synthesis failure")
                pendingFutures.remove(data.sessionId)
                notifyError(data.sessionId, 5003)
            }
        }
    }

    /**
     * Runs on the executor thread, so the client rebuild it triggers is synchronous and delays the
     * next queued request.
     */
    private fun notifyError(session: Int, errorCode: Int){
        isResetApi = true
        mCallback?.onError(session, errorCode)
        getSpeechApi()
    }

    private fun synthesize(data: SynthesisData){

        val input = SynthesisInput.newBuilder().setText(data.text).build()

        // The language code is looked up through ConfigUtils.getSynthesisISO for the request's
        // language id. The voice is always female and the speaking rate 1.0.
        val voice = VoiceSelectionParams.newBuilder()
            .setLanguageCode(ConfigUtils.getSynthesisISO(context, 11, data.language.id)?.language)
            .setSsmlGender(SsmlVoiceGender.FEMALE)
            .build()

        val audioConfig = AudioConfig.newBuilder()
            .setAudioEncoding(AudioEncoding.MP3)
            .setSpeakingRate(1.0)
            .build()

        val request = SynthesizeSpeechRequest.newBuilder()
            .setInput(input)
            .setVoice(voice)
            .setAudioConfig(audioConfig)
            .build()

        Logger.i("onSynthesis")
        val future = getSpeechApi().synthesizeSpeechCallable().futureCall(request)
        pendingFutures[data.sessionId] = future
        // Blocks this executor thread for at most 5000 ms. A timeout throws TimeoutException,
        // which runSynthesis catches, and that catch removes the future from pendingFutures.
        val response = future.get(5000, TimeUnit.MILLISECONDS)
        if (response != null){
            handleResponse(data, response)
        }else{
            Logger.w("text to speech response is null")
        }

        Logger.i("remove : ${data.sessionId}")
        pendingFutures.remove(data.sessionId)
    }

    private fun handleResponse(data: SynthesisData, response: SynthesizeSpeechResponse){

        Logger.i("handler text to speech response")
        // A stop that happened while the request was in flight makes this response obsolete.
        if (!synthesizing) {
            return
        }

        if (!response.audioContent.isEmpty) {
            // These bytes are MP3 data, as requested in synthesize.
            val pcm = response.audioContent.toByteArray()
            if (pcm != null){

                // With auto-play, the player reports start and finish through its callback.
                // Without it, onFinished is sent immediately because nothing will play.
                if (autoPlayEnabled){
                    player?.writeAudio(AudioData(data.sessionId, pcm))
                }else {
                    mCallback?.onFinished()
                }

                if (ttsAudioListener != null) {
                    onAudioReady(data.sessionId, 1, pcm)
                }

                // The raw MP3 bytes are delivered in both modes, after the player and file writes.
                mCallback?.onMP3Audio(pcm)

            }
        } else {

            // An empty audio payload is reported as 5010 without a client rebuild, unlike the
            // failures handled in runSynthesis.
            mCallback?.onError(data.sessionId, 5010)
        }
    }

    /**
     * Every result is written to the same fixed path, so each call overwrites the previous file.
     * The listener is told only when the write succeeded, with provider 1.
     */
    private fun onAudioReady(session: Int, provider:Int, audioBytes: ByteArray){
        if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, audioBytes)) {
            ttsAudioListener?.onTTSAudio(session, provider, Constant.PATH_SYNTHESIS_AUDIO)
        }
    }

    // Rebuilds the client, shutting the old one down, when a reset was requested or the current
    // one is unusable
    @Synchronized
    private fun getSpeechApi():TextToSpeechClient{
        val currentApi = speechApi
        if (isResetApi || currentApi == null||currentApi.isTerminated || currentApi.isShutdown){
            isResetApi = false
            currentApi?.shutdown()
            // The provider reopens the credential stream on each getCredentials call, and use
            // closes it after parsing.
            speechApi = TextToSpeechClient.create(TextToSpeechSettings.newBuilder().setCredentialsProvider(object : CredentialsProvider{
                override fun getCredentials(): GoogleCredentials? {
                    return openCredentialStream().use { GoogleCredentials.fromStream(it) }
                }
            }).build())
            Logger.d("init text to speech client")
        }

        return speechApi!!
    }

    // Uses the configured key if present, otherwise the bundled credential resource
    private fun openCredentialStream(): InputStream? {
        var input:ByteArrayInputStream?=null


        val cfg = ConfigUtils.getKey(context, 1)
        val key = cfg?.recognizer?.key
        if (!TextUtils.isEmpty(key)){
            // The configured key text itself serves as the credential content, encoded as UTF-8
            // bytes.
            input = ByteArrayInputStream(key!!.toByteArray())
        }


        return input ?: context.resources?.openRawResource(R.raw.credential)
    }

    /**
     * A shared instance from ExecutorManager, so the queue clearing in stopSynthesis affects every
     * task queued on it.
     */
    private fun getSynthesisExecutor(): ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }
}
