// Plain stand-in for the device's speaker: each clip written is "played" on the player's own
// thread, in order, reporting onPlayerStarted and onPlayerFinished; no sound is made.
package com.fenrorex.universal.player

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class AudioData(val sessionId: Int, val audio: ByteArray)

interface IPlayerCallback {
    fun onPlayerStarted(sessionId: Int)
    fun onPlayerFinished(sessionId: Int)
    fun onPlayerFailure(sessionId: Int, errorCode: Int)
}

interface IPlayer {
    fun callback(callback: IPlayerCallback)
    fun startPlay()
    fun writeAudio(data: AudioData)
    fun cleanPlay()
    fun destroy()
}

class MP3Player(context: Context) : IPlayer {
    private val clips = LinkedBlockingQueue<AudioData>()
    private var playerCallback: IPlayerCallback? = null
    private var worker: Thread? = null

    override fun callback(callback: IPlayerCallback) {
        playerCallback = callback
    }

    override fun startPlay() {
        if (worker != null) return
        worker = thread(isDaemon = true, name = "mp3-player") {
            try {
                while (true) {
                    val clip = clips.take()
                    playerCallback?.onPlayerStarted(clip.sessionId)
                    playerCallback?.onPlayerFinished(clip.sessionId)
                }
            } catch (e: InterruptedException) {
            }
        }
    }

    override fun writeAudio(data: AudioData) {
        clips.put(data)
    }

    override fun cleanPlay() {
        clips.clear()
    }

    fun stopPlay() {
        clips.clear()
    }

    override fun destroy() {
        clips.clear()
        worker?.interrupt()
        worker = null
    }
}
