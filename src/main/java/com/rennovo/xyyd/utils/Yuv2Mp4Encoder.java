/*
 * Encodes WebRTC I420 frames to H.264 with MediaCodec and writes them into an MP4 file through
 * MediaMuxer. Calls must go prepare, then start, then feedFrame repeatedly, then stop, and
 * EncoderState tracks the order. prepare and start throw when called out of order, feedFrame drops
 * frames unless encoding, and stop does nothing in IDLE or STOPPED. Each frame is copied into a
 * packed planar buffer and queued with a timestamp relative to the first frame. drainEncoder then
 * moves encoded output into the muxer, which starts only once the codec reports its output format.
 * release frees the codec and muxer and asks the media scanner to index the written file.
 */
package com.rennovo.xyyd.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

/**
 * 将 org.webrtc.VideoFrame 编码存为 MP4。
 */
public class Yuv2Mp4Encoder {
    private static final String TAG = "YuvToMp4Encoder";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Every dequeue waits at most 10000 microseconds, that is 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    public enum EncoderState {
        IDLE,
        PREPARED,
        ENCODING,
        STOPPED
    }

    private MediaCodec mMediaCodec;
    private MediaMuxer mMediaMuxer;
    /**
     * Stays -1 until the codec's output format arrives and a track is added.
     */
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private EncoderState mState = EncoderState.IDLE;
    private long mPresentationTimeUs;
    /**
     * -1 means no frame has been queued since start.
     */
    private long mFirstFrameTime = -1;

    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private int mBitRate;
    private Context applicationContext;
    /**
     * Stays empty until prepare runs; release skips the media scan while it is empty.
     */
    private String savePath = "";

    public Yuv2Mp4Encoder(Context applicationContext, int width, int height, int frameRate, int bitRate) {
        this.applicationContext = applicationContext;
        this.mWidth = width;
        this.mHeight = height;
        this.mFrameRate = frameRate;
        this.mBitRate = bitRate;
    }

    /**
     * 准备编码器，打开 MP4 文件。
     * @param filePath 输出文件路径
     * @throws IOException
     */
    public void prepare(String filePath) throws IOException {
        if (mState != EncoderState.IDLE) {
            throw new IllegalStateException("Encoder must be in IDLE state");
        }
        this.savePath = filePath;
        LogUtil.INSTANCE.i("api", "path === " + filePath);
        // On any failure, release frees whatever was created and the exception is rethrown; the
        // state stays IDLE, so prepare can be called again.
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            // The flexible YUV 4:2:0 format accepts the planar I420 layout that I420Buffer2Bytes
            // produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Requests a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();

            mMediaMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackIndex = -1;
            mMuxerStarted = false;
            mState = EncoderState.PREPARED;
            mPresentationTimeUs = 0;

            Log.i(TAG, "Encoder prepared successfully");
        } catch (Exception e) {
            e.printStackTrace();
            release();
            throw e;
        }
    }

    /**
     * 开始编码。
     */
    public void start() {
        if (mState != EncoderState.PREPARED) {
            throw new IllegalStateException("Encoder must be prepared before starting");
        }
        mState = EncoderState.ENCODING;
        mFirstFrameTime = -1;  // 重置为 -1，下一帧作为第一帧
        Log.i(TAG, "Encoder started");
    }

    /**
     * Packs the Y, U and V planes one after another and drops the stride padding; for 640x480, Y
     * takes 307200 bytes, U starts at 307200 and V at 384000 (ySize * 5 / 4), and each plane has
     * 240 chroma rows of 320 bytes, for 460800 bytes in all.
     */
    private byte[] I420Buffer2Bytes(VideoFrame.I420Buffer i420Buffer) {
        final int width = i420Buffer.getWidth();
        final int height = i420Buffer.getHeight();
        // 输出为 I420 平面格式：Y 平面 + U 平面 + V 平面
        final ByteBuffer yBuf = i420Buffer.getDataY();
        final ByteBuffer uBuf = i420Buffer.getDataU();
        final ByteBuffer vBuf = i420Buffer.getDataV();
        final int yStride = i420Buffer.getStrideY();
        final int uStride = i420Buffer.getStrideU();
        final int vStride = i420Buffer.getStrideV();
        final int ySize = width * height;
        final int chromaHeight = height / 2;

        byte[] i420Bytes = new byte[ySize * 3 / 2];

        // Y：逐行拷贝，跳过 stride-padding
        for (int row = 0; row < height; row++) {
            // Each row starts at row * stride, because a stored row can be wider than the image.
            yBuf.position(row * yStride);
            yBuf.get(i420Bytes, row * width, width);
        }
        int uOffset = ySize;
        int vOffset = ySize * 5 / 4;

        // 逐行处理色度数据，跳过 stride-padding
        for (int row = 0; row < chromaHeight; row++) {
            // U 行
            uBuf.position(row * uStride);
            uBuf.get(i420Bytes, uOffset, width / 2);
            uOffset += width / 2;

            // V 行
            vBuf.position(row * vStride);
            vBuf.get(i420Bytes, vOffset, width / 2);
            vOffset += width / 2;
        }
        // The buffer is released here, so the caller must not use it after passing it in.
        i420Buffer.release();
        return i420Bytes;
    }

    /**
     * 实时喂入 YUV 帧。
     * @param buffer 输入的 VideoFrame.I420Buffer（Android 默认是 I420 / YUV420P）
     * @param timestamps 时间戳（纳秒）
     */
    public void feedFrame(VideoFrame.I420Buffer buffer, long timestamps) {
        // The conversion runs before the state check, so the buffer is released even when the
        // frame is ignored.
        byte[] buffers = I420Buffer2Bytes(buffer);
        if (mState != EncoderState.ENCODING) {
            Log.w(TAG, "Ignoring frame - encoder not in encoding state");
            return;
        }

        try {
            // If no input slot frees up within 10 ms, this frame is dropped.
            int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputIndex < 0) {
                Log.w(TAG, "No available input buffer, skipping frame");
                return;
            }
            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                inputBuffer.clear();
                inputBuffer.put(buffers);  // 假设 Y+U+V 紧凑打包
                // Timestamps are converted from nanoseconds to microseconds and made relative to
                // the first frame; for example, frames at 5000000000 ns and 5033333333 ns get 0 us
                // and 33333 us.
                long timestampsUs = timestamps / 1000;
                if (mFirstFrameTime < 0) {
                    mFirstFrameTime = timestampsUs;
                }
                long presentationTimeUs = timestampsUs - mFirstFrameTime;
                mMediaCodec.queueInputBuffer(inputIndex, 0, buffers.length, presentationTimeUs, 0);
            }

            // Without end of stream, draining stops at the first empty poll, so feedFrame does not
            // wait for output.
            drainEncoder(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止编码并释放资源。
     */
    public void stop() {
        if (mState == EncoderState.STOPPED || mState == EncoderState.IDLE) {
            return;
        }

        try {
            // Only an encoding session sends end of stream; a session stopped while still prepared
            // just releases its resources.
            if (mState == EncoderState.ENCODING) {
                drainEncoder(true);
                if (mMediaCodec != null) {
                    mMediaCodec.stop();
                }
            }

            // The muxer has started only if an output format arrived; stopping a muxer that never
            // started is skipped.
            if (mMediaMuxer != null && mMuxerStarted) {
                mMediaMuxer.stop();
            }
            Log.i(TAG, "Encoder stopped successfully");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The state ends as STOPPED and nothing returns it to IDLE, so every new file needs a
            // new instance.
            release();
            mState = EncoderState.STOPPED;
        }
    }

    private void release() {
        try {
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            if (mMediaMuxer != null) {
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMuxerStarted = false;
        mTrackIndex = -1;
        // Indexes the file so it appears in media libraries; this also happens after a failed
        // prepare, because savePath is set before the codec is created.
        if (!"".equals(savePath)) {
            MediaScannerConnection.scanFile(applicationContext, new String[]{savePath}, null, null);
        }
    }

    /**
     * With endOfStream set, an empty input buffer flagged as end of stream is queued, and the loop
     * keeps polling until the codec returns that flag.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputIndex >= 0) {
                mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                endOfStream = false; // no end-of-stream was queued, so none will come out
            }
        }

        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // Without end of stream this ends the drain; during end of stream the loop keeps
            // waiting for the final buffer.
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new RuntimeException("Format changed after muxer started");
                }
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                mTrackIndex = mMediaMuxer.addTrack(newFormat);
                mMediaMuxer.start();
                mMuxerStarted = true;
            } else if (outIndex >= 0) {
                ByteBuffer outputData = mMediaCodec.getOutputBuffer(outIndex);
                if (outputData == null) {
                    Log.e(TAG, "Output buffer was null");
                } else {
                    // Codec-config data is skipped because it is already carried by the format
                    // given to addTrack; empty buffers and output that arrives before the muxer
                    // starts are skipped as well.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && mMuxerStarted) {
                        outputData.position(bufferInfo.offset);
                        outputData.limit(bufferInfo.offset + bufferInfo.size);
                        mMediaMuxer.writeSampleData(mTrackIndex, outputData, bufferInfo);
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
                mMediaCodec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    public EncoderState getState() {
        return mState;
    }
}
