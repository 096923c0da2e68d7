/*
 * Plays the sound at Constants.OPEN_VOICE each time the service is started, reusing one
 * MediaPlayer created on the first start. Each start stops any current playback and plays the clip
 * again from the beginning, and onDestroy stops playback and drops the player.
 */
package com.rennovo.xyyd.services

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import com.rennovo.xyyd.constants.Constants
import java.io.IOException

class VoicePlayService : Service() {
    var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("api", "service ---> onStartCommand ")
        if (null == player) {
            player = MediaPlayer()
        }
        playVoice()
        return super.onStartCommand(intent, flags, startId)
    }

    fun playVoice() {
        Log.i("api", "service ---> onPlay ")
        if (player!!.isPlaying) {
            player!!.stop()
        }
        try {
            player!!.apply {
                // reset returns the player to the idle state, which setDataSource requires after
                // an earlier playback.
                reset()
                setDataSource(Constants.OPEN_VOICE)
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // prepare blocks until the source is ready, so a slow source delays this call.
                prepare()
                start()
            }
        } catch (e: IllegalStateException) {
            Log.i("api", "service ---> onError ")
        } catch (e: IOException) {
            Log.i("api", "service ---> onError ")
        }
    }

    fun stopPlay() {
        if (player!!.isPlaying) {
            player!!.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPlay()
        player = null
    }
}
