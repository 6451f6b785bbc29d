/*
 * Encodes frames drawn onto an input Surface into H.264 with MediaCodec and passes the results to
 * an OutputListener. start chooses a bitrate from the frame area and the quality setting, then
 * configures and starts an encoder. It reports the encoder's input surface through
 * onSurfaceCreated and launches OutputThread. That thread blocks on the codec's output queue and
 * forwards parameter sets through onConfig, frame data through onFrame, and the end of the stream
 * through onEndOfStream. stop tears down in this order: surface, a null surface notification,
 * thread shutdown (end of input, then join), then codec stop and release. start and stop are
 * synchronized and share the codec, surface and thread fields.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class VideoEncoder {
    public static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video Coding
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private MediaCodec codec;
    private Surface inputSurface;
    private OutputThread outputThread;
    private OutputListener listener;
    /**
     * Read when start runs, so setQuality affects only the next start.
     */
    private Quality quality = Quality.HIGH;

    public enum Resolution {
        RES_720P,
        RES_1080P,
        RES_2160P,
        RES_4320P,
        RES_8640P
    }
    
    public enum Quality {
        HIGH,
        LOW
    }

    /**
     * The listener and quality must be set before this call. The output thread keeps the listener
     * it is given here.
     */
    public synchronized void start(int width, int height) {
        log.trace("+ width:{} height:{} quality:{}", width, height, quality);

        Resolution resolution = Resolution.RES_720P;
        // Classified by pixel area. 1920x1080 = 2,073,600 exceeds 921,600 but not 2,088,960, so it
        // is RES_1080P. 3840x2160 lands in RES_2160P, and any area up to 1280x720 stays RES_720P.
        if (width * height > 1280 * 720) resolution = Resolution.RES_1080P;
        if (width * height > 1920 * 1088) resolution = Resolution.RES_2160P;

        // Bitrate in Mbps, chosen by quality and resolution class
        float bitrate = 4.0f; // default 4 Mbps
        switch (quality) {
            case HIGH:
                switch (resolution) {
                    case RES_720P: bitrate = 4.0f; break; // use default 4 Mbps at 1280x720P
                    case RES_1080P: bitrate = 10.0f; break; // 2.5 times the default bit rate for 1920x1080P
                    case RES_2160P: bitrate = 25.0f; break; // classify 2160P as 4K SDR
                }
            break;
            case LOW:
                switch (resolution) {
                    case RES_720P: bitrate = 2.0f; break; // half of default 4 Mbps at 1280x720P
                    case RES_1080P: bitrate = 5.0f; break; // 1.25 the default for 1920x1080P
                    case RES_2160P: bitrate = 12.5f; break; // half bitrate used for 4K SDR
                }
            break;
        }

        MediaFormat currentFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        currentFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Mbps become bits per second: HIGH at RES_1080P gives 10 * 1e6 = 10,000,000, and LOW at
        // RES_2160P gives 12,500,000.
        currentFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) (bitrate * 1e6f));
        // The interval is in seconds, so at 30 fps a sync frame is requested about every 1800
        // frames.
        currentFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
        // The surface color format makes the codec take input from createInputSurface rather than
        // from queued byte buffers.
        currentFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            currentFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The value is in microseconds. If no new frame reaches the surface for one second,
            // the encoder repeats the previous frame.
            currentFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000);
        }

        log.debug("current {}", currentFormat);
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(currentFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // A surface left over from an earlier start is released before it is replaced.
            if (inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = codec.createInputSurface();
            // The listener gets the surface after configure and before codec.start is called.
            if (listener != null) {
                listener.onSurfaceCreated(inputSurface);
            }
            codec.start();
        } catch (MediaCodec.CodecException e) {
            // A codec that did not start gets no output thread; stop() releases what was made.
            log.warn("MediaCodec got codec error\n", e);
            return;
        } catch(IllegalArgumentException e){
            log.warn("Failed to create MediaCodec\n", e);
            return;
        } catch (IllegalStateException e) {
            log.warn("MediaCodec not in configured state\n", e);
            return;
        } catch (IOException e) {
            log.error("Failed to create MediaCodec\n", e);
            return;
        } catch (NullPointerException e) {
            log.error("Failed to create MediaCodec with null type\n", e);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            log.debug("Choose codec:{}", codec.getName());
        }

        // Purely diagnostic: logs each profile and level pair the chosen encoder advertises for
        // AVC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
            MediaCodecInfo.CodecProfileLevel[] supportedProfileLevels
                    = mediaCodecInfo.getCapabilitiesForType(MIME_TYPE).profileLevels;

            StringBuilder sb = new StringBuilder();
            sb.append("name=<").append(mediaCodecInfo.getName()).append("> ");
            sb.append("mime=<").append(MIME_TYPE).append("> ");
            if (supportedProfileLevels != null && supportedProfileLevels.length != 0) {
                sb.append("profileLevels=<");
                for (MediaCodecInfo.CodecProfileLevel profileLevel:
                        supportedProfileLevels) {
                    sb.append("[profile=")
                            .append(profileLevel.profile)
                            .append(" level=")
                            .append(profileLevel.level)
                            .append("] ");
                }
                sb.append(">");
            }
            log.info("Codec info {}", sb);
        }

        // The thread keeps its own references to this codec and to the listener as set now; a
        // later setListener does not reach it.
        outputThread = new OutputThread(codec, listener);
        outputThread.setName("CodecOutput");
        outputThread.start();

        log.trace("-");
    }

    /**
     * Returns at once when start never created a codec. The thread is shut down before codec.stop,
     * so that it drains output up to the end-of-stream buffer and exits before the codec leaves
     * the executing state.
     */
    public synchronized void stop() {
        log.trace("+");
        if (codec == null) {
            log.trace("- not configure yet");
            return;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (listener != null) {
            // A null surface tells the listener the previous surface is gone; FileDumpListener
            // opens its files only for a non-null one.
            listener.onSurfaceCreated(null);
        }

        if (outputThread != null) {
            outputThread.shutdown();
            outputThread = null;
        }

        try {
            // codec.stop can throw if start failed after creating the codec. The exception is
            // logged so that release still runs.
            codec.stop();
        } catch (IllegalStateException e) {
            log.warn("MediaCodec not in executing state\n", e);
        }
        codec.release();
        codec = null;

        log.trace("-");
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public void setListener(OutputListener listener) {
        this.listener = listener;
    }

    private class OutputThread extends Thread {
        private final MediaCodec codec;
        private final OutputListener listener;

        public OutputThread(MediaCodec codec, final OutputListener listener) {
            this.codec = codec;
            this.listener = listener;
        }

        @Override
        public void run() {
            log.info("+");

            // getOutputBuffer(int) is used below, so on older releases the thread ends with this
            // exception.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new UnsupportedOperationException();
            }

            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int count = 0;
                // One copy buffer is reused and grown to the largest frame seen. A listener must
                // copy any bytes it keeps beyond its onFrame call.
                byte[] data = new byte[1024];
                while (true) {
                    // A timeout of -1 blocks until a buffer or an info code is available.
                    final int index = codec.dequeueOutputBuffer(bufferInfo, -1);
                    if (index >= 0) {
                        // false for codec config buffers, which are not forwarded as frames
                        boolean codecConfig = true;
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                            log.trace("FLAG_CODEC_CONFIG");
                            codecConfig = false;
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                            log.trace("FLAG_KEY_FRAME");
                        }

                        // Empty buffers, such as an end-of-stream marker without data, are
                        // released without an onFrame call, and count tracks forwarded frames
                        // only.
                        if (bufferInfo.size > 0 && codecConfig) {
                            count += 1;
                            if (data.length < bufferInfo.size) {
                                data = new byte[bufferInfo.size];
                            }

                            final ByteBuffer buffer = codec.getOutputBuffer(index);
                            ((Buffer) buffer).position(bufferInfo.offset);
                            buffer.get(data, 0, bufferInfo.size);
                            if (listener != null) {
                                listener.onFrame(data, 0, bufferInfo.size, bufferInfo.presentationTimeUs);
                            }
                        }

                        // Every dequeued index is released, including config and empty buffers, so
                        // the codec gets its output buffers back.
                        codec.releaseOutputBuffer(index, false);
                        // Besides an exception, this is the only exit from the loop. It is reached
                        // after signalEndOfInputStream from shutdown.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            log.info("FLAG_END_OF_STREAM exit output loop");
                            if (listener != null) {
                                listener.onEndOfStream();
                            }
                            break;
                        }
                    } else {
                        switch (index) {
                            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                                log.debug("INFO_TRY_AGAIN_LATER");
                                break;
                            }
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                log.debug("INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            }
                            // After a format change the SPS and PPS are available as csd-0 and
                            // csd-1.
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                try {
                                    MediaFormat format = codec.getOutputFormat();
                                    log.debug("INFO_OUTPUT_FORMAT_CHANGED mime:{} width:{} height:{}",
                                            format.getString("mime"),
                                            format.getInteger("width"),
                                            format.getInteger("height"));

                                    ByteBuffer sps = format.getByteBuffer("csd-0");
                                    ByteBuffer pps = format.getByteBuffer("csd-1");

                                    // strip the 4-byte start code from each parameter set
                                    byte[] sps_pps_clean = new byte[sps.capacity() - 4];
                                    ((Buffer) sps).position(4);
                                    sps.get(sps_pps_clean, 0, sps_pps_clean.length);

                                    byte[] pps_clean = new byte[pps.capacity() - 4];
                                    ((Buffer) pps).position(4);
                                    pps.get(pps_clean, 0, pps_clean.length);

                                    if (listener != null) {
                                        listener.onConfig(sps_pps_clean, pps_clean);
                                    }
                                } catch (IllegalStateException e) {
                                    log.error("Failed to get output format\n", e);
                                }
                                break;
                            }
                            default:
                                // Any other negative code ends the thread with an AssertionError,
                                // which neither catch below handles.
                                throw new AssertionError("Unexpected result:" + index);
                        }
                    }
                }
            } catch (MediaCodec.CodecException e) {
                log.warn("MediaCodec got codec error\n", e);
            } catch (IllegalStateException e) {
                log.warn("MediaCodec not in executing state\n", e);
            }
            log.info("-");
        }

        /**
         * Signals end of input on the surface so that the codec eventually emits a buffer flagged
         * end of stream, which ends run. join then waits for that while stop still holds the
         * encoder lock.
         */
        public void shutdown() {
            log.trace("+");
            try {
                codec.signalEndOfInputStream();
            } catch (MediaCodec.CodecException e) {
                log.warn("MediaCodec got codec error\n", e);
            } catch (IllegalStateException e) {
                log.warn("MediaCodec not in executing state\n", e);
            }

            try {
                join();
            } catch (InterruptedException e) {
                log.error("Failed to join thread\n", e);
            }
            log.trace("-");
        }
    }

    /**
     * onSurfaceCreated is called on the thread running start or stop. onFrame, onConfig and
     * onEndOfStream are called on the CodecOutput thread.
     */
    public interface OutputListener {
        void onSurfaceCreated(final Surface surface);
        void onFrame(final byte[] data, int offset, int length, long presentationTimeUs);
        void onConfig(final byte[] sps, final byte[] pps);
        void onEndOfStream();
    }

    /**
     * Decorator that writes each frame payload to a file on external storage and appends an index
     * record of an int length and a long timestamp, 12 bytes per frame. Every callback is
     * forwarded to next, which may be null.
     */
    public static class FileDumpListener implements OutputListener {
        private FileOutputStream outputStream;
        private DataOutputStream indexStream;
        private OutputListener next;
        public FileDumpListener(final OutputListener next) {
            this.next = next;
        }

        @Override
        public void onSurfaceCreated(Surface surface) {
            // Both files are opened afresh each time a non-null surface arrives. If opening fails,
            // the streams keep their earlier values and the failure is only printed.
            if (surface != null) {
                final String videoOutputFile = Environment.getExternalStorageDirectory()
                        + File.separator + "m360.tx.h264";

                final String indexOutputFile = Environment.getExternalStorageDirectory()
                        + File.separator + "m360.tx.index";
                try {
                    outputStream = new FileOutputStream(videoOutputFile);
                    indexStream = new DataOutputStream(new FileOutputStream(indexOutputFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (next != null) {
                next.onSurfaceCreated(surface);
            }
        }

        @Override
        public void onConfig(byte[] sps, byte[] pps) {
            if (next != null) {
                next.onConfig(sps, pps);
            }
        }

        @Override
        public void onFrame(byte[] data, int offset, int length, long presentationTimeUs) {
            try {
                if (indexStream != null) {
                    // The index record is written before the payload, so record n gives the byte
                    // length of payload n in the .h264 file.
                    indexStream.writeInt(length);
                    indexStream.writeLong(presentationTimeUs);
                }
                if (outputStream != null) {
                    outputStream.write(data, offset, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (next != null) {
                next.onFrame(data, offset, length, presentationTimeUs);
            }
        }

        @Override
        public void onEndOfStream() {
            // Both streams are closed here, after the encoder's output has ended; a later start
            // opens new ones through onSurfaceCreated.
            try {
                if (indexStream != null) {
                    indexStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (next != null) {
                next.onEndOfStream();
            }
        }
    }
}
