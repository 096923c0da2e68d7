/*
 * Shows a live WebRTC stream for one device, identified by a MAC passed in the Intent, and lets
 * the user talk back, mute, snapshot and record it. initIntentData builds the pull and push stream
 * URLs, and initView wires the buttons and builds the shared PeerConnectionFactory. Each onResume
 * creates a receive-only pull connection and trades its SDP offer for an answer over HTTP through
 * RetrofitClient; onPause saves a snapshot, then tears everything down. Talking back opens a
 * second, send-only audio connection the same way. The remote MediaStream, the renderer and the
 * recording sink are shared between the callbacks and the UI handlers.
 */
package com.rennovo.xyyd.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.PixelCopy
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.FileUtil
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.view.RecordVideSink
import com.shencoder.mvvmkit.http.BaseRetrofitClient
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import java.util.Date
import kotlinx.android.synthetic.main.activity_web_rtc_device.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

@Suppress("IKNV_WARNING_REPRESENTATION_LOST_CALL_CHAIN")
class WebRtcDeviceActivity : BaseActivity() {
    /**
     * Folder that both snapshots and recordings are written to, built from the external storage
     * root.
     */
    val SCREEN_RECORD_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/"
    var recorder: MediaRecorder? = null
    var recorderPrepareSuccess = false
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    /**
     * Placeholder addresses; initIntentData replaces both with URLs built from the device MAC
     * before onResume uses them.
     */
    var URL_PULL =  "webrtc://rtc-server.example/live/2B811E0B7B38"
    var URL_PUSH =  "webrtc://rtc-server.example/live/2B811E0B7B38"
    // 两个 PeerConnection：拉流(看) + 推流(喊)
    private var pullConnection: PeerConnection? = null
    private var pushConnection: PeerConnection? = null
    /**
     * These capture-side fields are only released in onPause through safe calls, so any that stay
     * null are skipped there.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var cameraVideoCapturer: CameraVideoCapturer? = null
    private var videoTrack: VideoTrack? = null
    private var isRecord :Boolean = false
    /**
     * Created lazily the first time a remote video track arrives and then reused, so it is null
     * until a stream with video has been received.
     */
    private var recordVideSink : RecordVideSink? =null
    private val retrofitClient by lazy { RetrofitClient() }

    private var mac = ""
    /**
     * One EGL context is shared by the remote renderer and the encoder and decoder factories so
     * decoded frames can be drawn without copying across contexts.
     */
    private val eglBaseContext = EglBase.create().eglBaseContext
    override fun initIntentData(intent: Intent) {
        // A missing "mac" extra throws here, because the whole screen depends on it. dealMac
        // strips colons and upper-cases, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", which keys
        // both stream URLs and the snapshot file name in onPause.
        mac = intent.getStringExtra("mac")!!
        dealMac = mac.replace(":", "").uppercase()
        URL_PULL =  "webrtc://rtc-server.example/LOCK/${dealMac}"
        URL_PUSH =  "webrtc://rtc-server.example/APP/${dealMac}"
        LogUtil.i("api", "PULL address == $URL_PULL")
        LogUtil.i("api", "PUSH address == $URL_PUSH")
    }

    override fun getLayoutId(): Int = R.layout.activity_web_rtc_device

    override fun showSuccess(msg: String) {
    }

    /**
     * Disposes the send-only connection and clears the talking flag; the UI is reset separately by
     * showStopSendView, and calling this with no connection does nothing.
     */
    fun stopSendSound(){
        if(null != pushConnection){
            pushConnection!!.dispose()
            pushConnection = null
            isSoundSend = false
        }
    }
    /**
     * Puts the talk button back in its idle look; the reverse look is set inline when talking
     * starts.
     */
    fun showStopSendView(){
        iv_play.setImageResource(R.mipmap.remote_sound)
        iv_play.setBackgroundResource(R.drawable.shape_corner18_white)
        tv_play.setText(getString(R.string.remote_sound))
    }
    /**
     * Becomes true only after the publish answer has been applied, not when the button is tapped,
     * so the button can show the end state before this flag flips.
     */
    internal  var isSoundSend = false
    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener {
            finish()
        }
        ll_cancel.setOnClickListener {
            finish()
        }
        // isMute is true while remote audio is disabled: setEnabled(isMute) turns tracks on when
        // they were muted and off when they were playing, and the flag is then flipped. Taps do
        // nothing until a remote stream exists.
        iv_mute.setOnClickListener {
            nowMediaStream?.let {
              iv_mute.setImageResource(when(isMute){
                  true ->  R.mipmap.remote_play
                  false -> R.mipmap.remote_mute
              })
                nowMediaStream!!.audioTracks.forEach {
                    it.setEnabled(isMute)
                }
                isMute = !isMute
            }
        }
        // Toggles two-way audio: stopping disposes the push connection at once, while starting
        // switches the UI first and leaves the connection to initPushRTC.
        ll_play.setOnClickListener {
            when(isSoundSend){
                true ->{
                    //结束说话
                    stopSendSound()
                    showStopSendView()
                }
                false->{
                    //开始说话
                    iv_play.setImageResource(R.mipmap.remote_sound2)
                    iv_play.setBackgroundResource(R.drawable.shape_corner18_main_color)
                    tv_play.setText(getString(R.string.end_sound))
                    initPushRTC(URL_PUSH)

                }
            }

        }
        // Snapshots need storage permission only below API 33. If the stored "file" flag is
        // already 1 (the user has answered a request before) and permission is still missing, only
        // a toast is shown; otherwise a dialog leads to a request with code 222, whose answer
        // arrives in the annotated callbacks below.
        iv_carme.setOnClickListener {
            nowMediaStream?.let {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (AndPermission.hasPermission(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                       saveRemote()
                    }else{
                        if(UserPreference.getInt(UserPreference.file, 0)==1){
                            Toast.makeText(this, getString(R.string.lack_of_storage_permission2), Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                      showSavDialog(object : BaseActivity.PermissonGetter {
                          override fun onGet() {
                              AndPermission.with(this@WebRtcDeviceActivity)
                                  .requestCode(222)
                                  .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                  .send()
                          }
                      })
                    }
                } else {
                  saveRemote()
                }
            }
        }
        // The same button starts or stops recording depending on isRecord. Below API 33 both
        // storage and microphone are required; from API 33 only the microphone. Requests use code
        // 2222.
        iv_record.setOnClickListener {
            LogUtil.i("api","isRecord === $isRecord")
            when(isRecord){
                true ->{
                    stopRecord()
                    Toast.makeText(this, getString(R.string.save_at)+filePathName, Toast.LENGTH_LONG).show()
                }
                false -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (AndPermission.hasPermission(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
                            startRecord()
                        }else{
                            // Here the toast is shown only when the flag is set and storage is the
                            // missing permission; if just the microphone is missing, the dialog is
                            // offered again.
                            if(UserPreference.getInt(UserPreference.file, 0)==1 && !AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                Toast.makeText(this, getString(R.string.lack_of_storage_permission2), Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            showSavDialog(object : BaseActivity.PermissonGetter {
                                override fun onGet() {
                                    AndPermission.with(this@WebRtcDeviceActivity)
                                        .requestCode(2222)
                                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                                        .send()
                                }
                            })
                        }
                    } else {
                        if (AndPermission.hasPermission(this,Manifest.permission.RECORD_AUDIO)){
                            startRecord()
                        }else{
                            showSavDialog(object : BaseActivity.PermissonGetter {
                                override fun onGet() {
                                    AndPermission.with(this@WebRtcDeviceActivity)
                                        .requestCode(2222)
                                        .permission(Manifest.permission.RECORD_AUDIO)
                                        .send()
                                }
                            })
                        }
                    }
                }
            }
        }
        //初始化PeerConnectionFactory
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .createInitializationOptions()
        )
        // PeerConnectionFactory.initialize must run before this builder. The factory is built once
        // per activity, used by every pull and push connection, and disposed in onDestroy.
        val options = PeerConnectionFactory.Options()
        val encoderFactory = DefaultVideoEncoderFactory(eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBaseContext)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

    }
    var filePathName  = ""
    /**
     * Names the file by the current time in milliseconds, for example 1700000000000.mp4 in
     * SCREEN_RECORD_FILE_PATH, and keeps it in filePathName so the stop branch can report it.
     */
    fun startRecord(){
        filePathName = "$SCREEN_RECORD_FILE_PATH${Date().time}.mp4"
        recordVideSink?.startRecord(filePathName)
        isRecord = true
    }

    /**
     * AndPermission routes the result of request code 222 here. Granting or denying both set the
     * "file" flag to 1, which makes later taps show a toast instead of asking again.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>?) {
        UserPreference.putInt(UserPreference.file,1)
        saveRemote()
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>?) {
        UserPreference.putInt(UserPreference.file,1)
    }
    /**
     * Result handlers for request code 2222; granting starts recording straight away.
     */
    @PermissionYes(2222)
    fun getLocationAndPhoneStateYes2(grantedPermissions: List<String>?) {
        UserPreference.putInt(UserPreference.file,1)
        startRecord()
    }

    @PermissionNo(2222)
    fun getLocationAndPhoneStateNo2(deniedPermissions: List<String>?) {
        UserPreference.putInt(UserPreference.file,1)
    }
    /**
     * A blank path selects the FileUtil.saveBitmap overload without a folder, which is the form
     * onPause uses.
     */
    fun saveRemoteWithoutToast(name:String){
        saveRemoteWithoutToast("",name)
    }
    /**
     * The bitmap matches the renderer's current pixel size. PixelCopy works asynchronously: the
     * file is written only in the callback on the main looper and only when the copy succeeds, and
     * other results are dropped without notice.
     */
    fun saveRemoteWithoutToast(path:String,name:String){
        // 创建位图来保存屏幕内容
        val bitmap = Bitmap.createBitmap(_remoteView.width,
            _remoteView.height,
            Bitmap.Config.ARGB_8888
            )
        // 使用PixelCopy API复制屏幕内容到位图
        PixelCopy.request(_remoteView, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                if(path.equals("")){
                    FileUtil.saveBitmap(name, bitmap, this)
                }else{
                    FileUtil.saveBitmap(path,name, bitmap, this)
                }
            }
        }, Handler(Looper.getMainLooper()))
    }
    /**
     * The toast shows the target path immediately, before the asynchronous copy and save have
     * finished.
     */
    fun saveRemote() {
        val saveName = "${System.currentTimeMillis()}.jpg"
        val path = SCREEN_RECORD_FILE_PATH
        saveRemoteWithoutToast(path,saveName)
        Toast.makeText(this, getString(R.string.save_at)+path+saveName, Toast.LENGTH_LONG).show()
    }

    // 远端媒体流
    private var nowMediaStream: MediaStream? = null
    /**
     * The renderer is initialised and a new pull connection started on every resume, matching the
     * release and dispose done in onPause.
     */
    override fun onResume() {
        super.onResume()
        _remoteView.init(eglBaseContext, null)
        _remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        initPullRTC(URL_PULL)
    }
    /**
     * Retrofit endpoints for signaling. Each takes the local SDP offer and the stream URL and
     * returns the server's SDP answer; they are suspend functions, so they are called from a
     * coroutine.
     */
    interface ApiService {

        @POST("/rtc/v1/publish/")
        suspend fun publish(@Body body: SrsRequestBean): SrsResponseBean

        @POST("/rtc/v1/play/")
        suspend fun play(@Body body: SrsRequestBean): SrsResponseBean

    }


    /**
     * Request body, serialised by Moshi under the JSON keys "sdp" and "streamurl".
     */
    data class SrsRequestBean(
        @Json(name = "sdp") val sdp: String?,

        @Json(name = "streamurl") val streamUrl: String?
    )

    /**
     * Response body. The callers treat code 0 as success and only then read sdp as the answer.
     */
    data class SrsResponseBean(
        @Json(name = "code") val code: Int,

        @Json(name = "sdp") val sdp: String?,

        @Json(name = "server") val server: String?,

        @Json(name = "sessionid") val sessionId: String?
    )

    /**
     * Supplies the HTTP stack for ApiService through the BaseRetrofitClient hooks; apiService is
     * built on first access against BASE_URL.
     */
    class RetrofitClient : BaseRetrofitClient() {

        private companion object {
            @Deprecated("此处不规范，应优化为Loading或从服务器获取接口。")
            private const val BASE_URL = "http://rtc-server.example:1985"
        }

        public val apiService: ApiService by lazy { getApiService(ApiService::class.java, BASE_URL) }

        /**
         * Logs at BODY level, so every SDP offer and answer is written in full to the "api" log.
         */
        override fun generateOkHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
            val loggingInterceptor = HttpLoggingInterceptor { log ->
                LogUtil.i("api", log)
            }.apply {
                // 日志级别
                level = HttpLoggingInterceptor.Level.BODY
            }
            return builder.addInterceptor(loggingInterceptor)
        }

        override fun generateRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
            builder.addConverterFactory(
                MoshiConverterFactory.create(
                    Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                )
            )
            return builder
        }

    }

    /**
     * Observer that only logs; the pull connection subclasses it to handle onAddStream, and the
     * push connection uses it unchanged.
     */
    open class PeerConnectionObserver : PeerConnection.Observer {
        companion object {
            private const val TAG = "PeerConnectionObserver->"
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            LogUtil.i("api", "${TAG}onIceCandidate")
        }

        override fun onDataChannel(dataChannel: DataChannel?) {
            LogUtil.i("api", "${TAG}onDataChannel")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            LogUtil.i("api", "${TAG}onIceConnectionReceivingChange:$receiving")
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            LogUtil.i("api", "${TAG}onIceConnectionChange:$newState")
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            LogUtil.i("api", "${TAG}onConnectionChange:$newState")
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            LogUtil.i("api", "${TAG}onIceGatheringChange:$newState")
        }

        override fun onAddStream(mediaStream: MediaStream?) {
            LogUtil.i("api", "${TAG}onAddStream")
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
            LogUtil.i("api", "${TAG}onSignalingChange:$newState")
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {
            LogUtil.i("api", "${TAG}onIceCandidatesRemoved")
        }

        override fun onRemoveStream(mediaStream: MediaStream?) {
            LogUtil.i("api", "${TAG}onRemoveStream")
        }

        override fun onRenegotiationNeeded() {
            LogUtil.i("api", "${TAG}onRenegotiationNeeded")
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream?>?) {
            LogUtil.i("api", "${TAG}onDataChannel")
        }
    }

    /**
     * SdpObserver that only logs under a tag. The offer observers subclass it and also pass
     * themselves to setLocalDescription, so the set result is logged under the same tag.
     */
    open class SdpAdapter constructor(private val tag: String) : SdpObserver {
        override fun onCreateFailure(error: String?) {
            LogUtil.e("api", "SdpObserver->$tag->onCreateFailure")
        }

        override fun onSetSuccess() {
            LogUtil.i("api", "SdpObserver->$tag->onSetSuccess")
        }

        override fun onCreateSuccess(description: SessionDescription?) {
            LogUtil.i("api", "SdpObserver->$tag->onCreateSuccess")
        }

        override fun onSetFailure(error: String?) {
            LogUtil.e("api", "SdpObserver->$tag->onSetFailure:$error")
        }
    }

    private var  isMute = true
    private var dealMac = ""
    /**
     * Unified Plan with an empty ICE server list. The remote stream arrives through onAddStream:
     * its first video track is drawn on _remoteView and fed to recordVideSink, and all its audio
     * tracks start disabled to match isMute = true.
     */
    private fun initPullRTC(url: String) {
        // 创建拉流 PeerConnection
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        pullConnection = peerConnectionFactory.createPeerConnection(rtcConfig, object : PeerConnectionObserver() {
            override fun onAddStream(stream: MediaStream?) {
                super.onAddStream(stream)
                stream?.let {
                    nowMediaStream = stream
                    //显示视频
                    if (it.videoTracks.isNotEmpty()) {
                        val remoteVideoTrack = it.videoTracks[0]
                        remoteVideoTrack.addSink(_remoteView)
                        if(recordVideSink==null){
                            recordVideSink = RecordVideSink(applicationContext)
                        }
                        remoteVideoTrack.addSink(recordVideSink)
                    }
                    //远端音频默认静音
                    it.audioTracks.forEach { audioTrack ->
                      audioTrack.setEnabled(false)
                    }
                }
            }
        })?.apply {
            // Video is added before audio, so the offer lists m=video first; convertAnswerSdp
            // depends on this order when matching the answer.
            addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))

            addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))

        }
        // 创建 Offer，拿到本地 SDP 后向服务器换取 Answer
        pullConnection?.let { pc ->
            pc.createOffer(object : SdpAdapter("PullOfferObserver") {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    super.onCreateSuccess(sdp)
                    if (sdp != null) {
                        // The local description is set before the offer is sent, so the connection
                        // is ready to accept the answer when it returns.
                        pc.setLocalDescription(this, sdp)
                        val srsRequestBean = SrsRequestBean(sdp.description, url)
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val result = retrofitClient.apiService.play(srsRequestBean)
                                LogUtil.e("api", result.toString())
                                // If onPause disposed this connection (or a later onResume
                                // replaced it) while the request was in flight, the answer is
                                // dropped rather than applied to a stale connection.
                                if (pc !== pullConnection) return@launch
                                result.let {
                                    if (it.code == 0) {
                                        it.sdp?.let { answerSdp ->
                                            val remoteSdp = convertAnswerSdp(sdp.description, answerSdp)
                                            pc.setRemoteDescription(
                                                SdpAdapter("SetRemoteSdpAnswerObserver"),
                                                SessionDescription(SessionDescription.Type.ANSWER, remoteSdp)
                                            )
                                        } ?: LogUtil.e("api", "onSuccess: sdp is null")
                                    } else {
                                        LogUtil.e("api", "onSuccess: code is ${it.code}")
                                    }
                                }
                            } catch (e: Exception) {
                                LogUtil.e("api", "onFailure: $e")
                            }
                        }
                    }
                }
            }, MediaConstraints())
        }
    }

    /**
     * Builds a new audio source and track from the microphone on each call, with the processing
     * flags from createAudioConstraints. The connection is created only when none exists; it has
     * one send-only audio transceiver and is then negotiated through the publish endpoint.
     */
    private fun initPushRTC(url: String) {
        val audioSource = peerConnectionFactory.createAudioSource(createAudioConstraints())
        val audioTrack = peerConnectionFactory.createAudioTrack("local_audio_track", audioSource)


        // 创建推流 PeerConnection
        val pushRtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        if (pushConnection == null) {
            pushConnection = peerConnectionFactory.createPeerConnection(pushRtcConfig, PeerConnectionObserver())?.apply {
                addTransceiver(audioTrack, RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY))
            }
        }

        // 创建 Offer，拿到本地 SDP 后向服务器换取 Answer
        pushConnection?.let { pc ->
            pc.createOffer(object : SdpAdapter("PushOfferObserver") {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    super.onCreateSuccess(sdp)
                    if (sdp != null) {
                        pc.setLocalDescription(this, sdp)
                        val srsRequestBean = SrsRequestBean(sdp.description, url)
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val result = retrofitClient.apiService.publish(srsRequestBean)
                                LogUtil.e("api", result.toString())
                                // Same stale-connection check as the pull side. The answer is
                                // applied as received, because this offer has only one media
                                // section.
                                if (pc !== pushConnection) return@launch
                                result.let {
                                    if (it.code == 0) {
                                        it.sdp?.let { answerSdp ->
                                            pc.setRemoteDescription(
                                                SdpAdapter("SetRemoteSdpAnswerObserver2"),
                                                SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
                                            )
                                            isSoundSend = true
                                        } ?: LogUtil.e("api", "onSuccess: sdp is null")
                                    } else {
                                        LogUtil.e("api", "onSuccess: code is ${it.code}")
                                    }
                                }
                            } catch (e: Exception) {
                                LogUtil.e("api", "onFailure: $e")
                            }
                        }
                    }
                }
            }, MediaConstraints())
        }
    }
    /**
     * Swaps the two media blocks when the answer orders video and audio differently from the
     * offer. Example: offer m=video at 100 and m=audio at 400 (video first); answer m=audio at 80
     * and m=video at 300. Global part is [0,80), the later block [300,end) holds video, and the
     * earlier [80,300) holds audio, giving global+video+audio. A blank answer returns "", and if
     * either SDP lacks one of the two lines the answer is returned unchanged.
     */
    private fun convertAnswerSdp(offerSdp: String, answerSdp: String): String {
        if(answerSdp.isEmpty()||answerSdp.isBlank()) return ""
        // Offer 的标准顺序：第一个是 Video，第二个是 Audio
        val offerVideoIndex = offerSdp.indexOf("m=video")
        val offerAudioIndex = offerSdp.indexOf("m=audio")


        if (offerVideoIndex != -1 && offerAudioIndex != -1) {
            val ansVideoIndex = answerSdp.indexOf("m=video")
            val ansAudioIndex = answerSdp.indexOf("m=audio")

            if (ansVideoIndex != -1 && ansAudioIndex != -1) {
                val offerVideoFirst = offerVideoIndex < offerAudioIndex
                val answerVideoFirst = ansVideoIndex < ansAudioIndex

                if (offerVideoFirst != answerVideoFirst) {

                    // 提取 Answer 中的原 Global 部分 (假设它在最前面)
                    val globalPart = answerSdp.substring(0, minOf(ansVideoIndex, ansAudioIndex))

                    // 提取原 Answer 中的原 Media 块
                    val laterBlock = answerSdp.substring(maxOf(ansVideoIndex, ansAudioIndex), answerSdp.length)
                    val earlierBlock = answerSdp.substring(minOf(ansVideoIndex, ansAudioIndex), maxOf(ansVideoIndex, ansAudioIndex))

                    // 重新拼接 SDP
                    // 逻辑：先放 Global，再放原来靠后的媒体块，最后放原来靠前的媒体块（确保顺序与 Offer 一致）
                    return  "$globalPart$laterBlock$earlierBlock"
                }
            }
        }

        // 如果顺序不需要调整，返回原 Answer
        return answerSdp
    }

    /**
     * Turns on echo cancellation, automatic gain control, the high-pass filter and noise
     * suppression for the talk-back microphone track.
     */
    private fun createAudioConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(
                MediaConstraints.KeyValuePair("googEchoCancellation", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair("googAutoGainControl", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair("googHighpassFilter", "true")
            )
            mandatory.add(
                MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
            )
        }
    }

    /**
     * Uses the Camera2 API when the device supports it and falls back to Camera1 otherwise. A
     * front-facing camera is preferred, then a back-facing one, and null is returned when neither
     * exists.
     */
    private fun createVideoCapture(context: Context): CameraVideoCapturer? {
        val enumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator()
        }

        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
        }

        for (deviceName in enumerator.deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
        }
        return null
    }
    /**
     * The snapshot is requested first, while the renderer is still live, and saved as
     * "<dealMac>.jpg" through the path-less save. Teardown follows: renderer, capture objects,
     * pull connection and stream, then any recording and talk-back, so onResume can start fresh.
     */
    override fun onPause() {
        super.onPause()
        if (nowMediaStream != null) {
            saveRemoteWithoutToast("${dealMac}.jpg")
        }
        if (_remoteView != null) {
            _remoteView.release()
        }
        cameraVideoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        videoTrack?.dispose()
        pullConnection?.dispose()
        pullConnection = null
        nowMediaStream = null
        stopRecord()
        stopSendSound()

    }
    private var mScreenDensity = 0
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    /**
     * The factory outlives pause and resume cycles and is disposed only here.
     */
    override fun onDestroy() {
        super.onDestroy()
        peerConnectionFactory.dispose()
    }
    /**
     * Reads width, height and density of the default display into the mScreen fields.
     */
    fun getScreenInfo() {
        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        mScreenWidth = metrics.widthPixels
        mScreenHeight = metrics.heightPixels
        mScreenDensity = metrics.densityDpi
    }

    /**
     * Asks the sink to stop and clears the flag; when the sink was never created it only resets
     * the flag.
     */
    fun stopRecord(){
        recordVideSink?.stopRecord()
        isRecord = false

    }
}
