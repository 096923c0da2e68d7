/*
 * A WebRTC video sink that writes incoming frames to an MP4 file. startRecord arms it, and onFrame
 * lazily creates and starts a Yuv2Mp4Encoder, then feeds it I420 copies. After stopRecord, the
 * next frame tears the encoder down. The state moves from IDLE to RECORDING to STOP and back to
 * IDLE.
 */
package com.rennovo.xyyd.view

import android.content.Context
import com.rennovo.xyyd.utils.Yuv2Mp4Encoder
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class RecordVideSink(var context: Context) : VideoSink {
    private var encoder: Yuv2Mp4Encoder? = null
    var STATE_IDLE = 0
        private set
    val STATE_RECORDING = 1
    val STATE_STOP = 2
    private var recordState = STATE_IDLE
    var path=""
    var isPrepare=false
    /**
     * The path is overwritten even while a recording is running; only the state change is skipped
     * then.
     */
    fun startRecord(path:String){
        this.path=path
        if (recordState == STATE_IDLE) {
            recordState = STATE_RECORDING
        } else {
            return
        }
    }
    fun stopRecord(){
        // This takes effect on the next onFrame call; if no frame arrives, the encoder stays open.
        recordState = STATE_STOP
    }

    override fun onFrame(frame: VideoFrame?) {
        frame?.let {
            val timestampStart = frame.timestampNs
            // 处理开始录制
            if (recordState == STATE_RECORDING) {
                // Converted only while recording: feedFrame releases the copy.
                val buf = frame.buffer.toI420() ?: return
                if (encoder == null) {
                    // The encoder's dimensions come from the first recorded frame and do not
                    // change for later frames of that recording.
                    encoder = Yuv2Mp4Encoder(context, buf.width, buf.height, 30, buf.width * buf.height * 4)
                }
                // 准备并启动编码器
                if (!isPrepare){
                    isPrepare=true
                    try {
                        encoder?.prepare(path)
                        encoder?.start()
                    } catch (e: Exception) {
                        // The encoder could not be prepared: this recording ends on this frame.
                        recordState = STATE_STOP
                    }
                }
                // The frame is still fed after prepare fails; the stop block below then closes the
                // encoder on this same call.
                encoder?.feedFrame(buf, timestampStart)
            }

        }

        // This check sits outside the null-frame check, so a pending stop is also handled when the
        // frame is null.
        if (recordState == STATE_STOP) {
            encoder?.stop()
            encoder = null
            isPrepare = false
            recordState = STATE_IDLE
        }
    }
    fun release(){
        encoder?.stop()
    }

}
