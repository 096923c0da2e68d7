/*
 * Records the screen to an MP4 file as a started foreground service. onStartCommand first posts
 * the foreground notification, then reads the capture grant and screen size from the intent extras
 * and builds, in a fixed order, a MediaProjection, a prepared MediaRecorder and a VirtualDisplay
 * that mirrors the screen into the recorder's surface, then starts recording. These stay in fields
 * until onDestroy tears them down in reverse and has the media scanner index the file.
 */
package com.rennovo.xyyd.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.rennovo.xyyd.R
import com.rennovo.xyyd.utils.LogUtil
import org.jetbrains.anko.mediaProjectionManager
import java.util.Date

class ScreenRecordService : Service() {

    private var mMediaRecorder: MediaRecorder? = null

    private var mVirtualDisplay: VirtualDisplay? = null

    private var mMediaProjection: MediaProjection? = null

    private var mScreenWidth: Int = 0

    private var mScreenHeight: Int = 0

    private var mScreenDensity: Int = 0

    private var mResultCode: Int = 0

    private var mResultData: Intent? = null

    /**
     * Set by createMediaRecorder and read again in onDestroy for the media scan.
     */
    private var filePathName: String? = null

    companion object {
        /**
         * Shared output folder; each recording is named by its start time in epoch milliseconds
         * plus ".mp4".
         */
        val SCREEN_RECORD_FILE_PATH: String =
            Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/"
    }

    fun notification() {

        // The service must run in the foreground while recording
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification

            val notificationIntent = Intent(this, ScreenRecordService::class.java)

            val pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_MUTABLE
            )


            // This channel id must match the channel registered below before startForeground posts
            // the notification on Android O and later.
            val builder = NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID")
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.welcome_icon))
                .setSmallIcon(R.mipmap.welcome_icon)
                .setContentTitle("Starting Service")
                .setContentText("Starting monitoring service")
                .setContentIntent(pendingIntent)

            val notification: Notification = builder.build()


            val channel =
                NotificationChannel(
                    "NOTIFICATION_CHANNEL_ID",
                    "NOTIFICATION_CHANNEL_NAME",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channel.description = "NOTIFICATION_CHANNEL_DESC"


            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)


            startForeground(283, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.i("api", "sevice start working")
        notification()
        try {
            // Extra keys must match what the starting component puts in; a missing resultCode
            // reads as -1 and missing sizes as 0.
            mResultCode = intent!!.getIntExtra("resultCode", -1)
            mResultData = intent.getParcelableExtra("resultData")

            mScreenWidth = intent.getIntExtra("mScreenWidth", 0)
            mScreenHeight = intent.getIntExtra("mScreenHeight", 0)
            mScreenDensity = intent.getIntExtra("mScreenDensity", 0)

            // Order matters: the virtual display needs both the projection and the prepared
            // recorder's surface, so those are created first.
            mMediaProjection = createMediaProjection()
            mMediaRecorder = createMediaRecorder()
            mVirtualDisplay = createVirtualDisplay()

            mMediaRecorder?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Service.START_NOT_STICKY
    }


    private fun createVirtualDisplay(): VirtualDisplay? {
        // AUTO_MIRROR copies the default display's content, rendered into the recorder's input
        // surface, which exists only after prepare.
        return mMediaProjection!!.createVirtualDisplay(
            "mediaProjection",
            mScreenWidth, mScreenHeight, mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mMediaRecorder!!.getSurface(), null, null
        )
    }


    private fun createMediaRecorder(): MediaRecorder? {
        filePathName = SCREEN_RECORD_FILE_PATH + Date().time + ".mp4"
        val mediaRecorder = MediaRecorder()
        // MediaRecorder needs this order: video source, then output format, then encoder settings,
        // then output file, then prepare.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // Bit rate is five times the pixel count; for 1080 by 1920 that is 5 * 1080 * 1920 =
        // 10,368,000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * mScreenWidth * mScreenHeight)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder.setVideoSize(mScreenWidth, mScreenHeight)
        mediaRecorder.setVideoFrameRate(60)
        try {
            mediaRecorder.setOutputFile(filePathName)
            LogUtil.i("api", "filePathName == $filePathName")
            mediaRecorder.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return mediaRecorder
    }


    private fun createMediaProjection(): MediaProjection? {
        return mediaProjectionManager
            .getMediaProjection(mResultCode, mResultData!!)
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs in reverse of creation: the display stops feeding the recorder's surface
        // first, then the recorder is stopped, then the projection.
        if (mVirtualDisplay != null) {
            mVirtualDisplay!!.release()
            mVirtualDisplay = null
        }

        if (mMediaRecorder != null) {
            try {
                mMediaRecorder!!.setOnErrorListener(null)
                mMediaRecorder!!.setOnInfoListener(null)
                mMediaRecorder!!.setPreviewDisplay(null)
                // stop() throws IllegalStateException if recording never started, and a
                // RuntimeException if no frame was recorded; release still runs after it.
                mMediaRecorder!!.stop()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            mMediaRecorder!!
                .release()
        }
        mMediaRecorder = null
        if (mMediaProjection != null) {
            mMediaProjection!!.stop()
            mMediaProjection = null
        }

        // Scanning the file makes the new recording visible to gallery and other media apps.
        MediaScannerConnection.scanFile(
            applicationContext, arrayOf(filePathName), null, null
        )
    }
}
