package stubs.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a device's H.264 surface encoder behind MediaCodec (a Robolectric shadow): the
 * encoder's codec info (up to 1920x1088, baseline profile up to level 4, surface input). Once the
 * app takes an input surface, the codec reports its output format with the SPS (csd-0) and PPS
 * (csd-1) of the configured size, then a codec-config buffer, then one coded slice per frame
 * period in real time (an IDR first and once per I-frame interval), NAL units with long start
 * codes, and END_OF_STREAM after signalEndOfInputStream. The slices carry their headers only, as
 * the captured screen has no pixels here. Codecs without an input surface work as Robolectric's.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    private boolean avcEncoder;
    private Surface surface;
    private MediaFormat format;
    private ByteBuffer output;
    private boolean ended;
    private boolean configSent;
    private int frame;
    private long due;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        avcEncoder = encoder && nameIsType && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name);
    }

    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        if (!avcEncoder) {
            return null;
        }
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        return MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }

    @Implementation
    protected Surface createInputSurface() {
        surface = new Surface(new SurfaceTexture(false));
        return surface;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return surface == null ? super.getOutputFormat() : format;
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        ended = true;
        notifyAll();
    }

    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        return surface == null || input ? super.getBuffer(input, index) : output.duplicate();
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (surface == null) {
            super.releaseOutputBuffer(index, render);
        }
    }

    @Implementation
    protected synchronized int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (surface == null) {
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
        MediaFormat in = getInputFormat();
        int width = in.getInteger(MediaFormat.KEY_WIDTH);
        int height = in.getInteger(MediaFormat.KEY_HEIGHT);
        int fps = in.containsKey(MediaFormat.KEY_FRAME_RATE) ? in.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        if (format == null) {
            format = MediaFormat.createVideoFormat(in.getString(MediaFormat.KEY_MIME), width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps(width, height)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps()));
            due = System.nanoTime();
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        if (!configSent) {
            configSent = true;
            return emit(info, concat(sps(width, height), pps()), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        long deadline = timeoutUs < 0 ? Long.MAX_VALUE : System.nanoTime() + timeoutUs * 1000;
        for (long now = System.nanoTime(); !ended && now < due; now = System.nanoTime()) {
            if (now >= deadline) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            try {
                wait(Math.max(1, (Math.min(due, deadline) - now) / 1_000_000));
            } catch (InterruptedException e) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
        }
        if (ended) {
            return emit(info, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        int interval = in.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? in.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
        int frameNum = frame % Math.max(1, fps * interval);
        boolean idr = frameNum == 0;
        StringBuilder slice = new StringBuilder();
        ue(slice, 0);                          // first_mb_in_slice
        ue(slice, idr ? 7 : 5);                // slice_type I or P
        ue(slice, 0);                          // pic_parameter_set_id
        u(slice, frameNum, 4);                 // frame_num
        if (idr) {
            ue(slice, 0);                      // idr_pic_id
        } else {
            u(slice, 0, 1);                    // num_ref_idx_active_override_flag
            u(slice, 0, 1);                    // ref_pic_list_modification_flag_l0
        }
        u(slice, 0, idr ? 2 : 1);              // dec_ref_pic_marking
        ue(slice, 0);                          // slice_qp_delta
        ue(slice, 1);                          // disable_deblocking_filter_idc
        frame++;
        due = System.nanoTime() + 1_000_000_000L / fps;
        return emit(info, nal(idr ? 0x65 : 0x41, slice), idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private int emit(MediaCodec.BufferInfo info, byte[] data, int flags) {
        output = ByteBuffer.wrap(data);
        info.set(0, data.length, due / 1000, flags);
        return 0;
    }

    /** Baseline profile, level 4, frame_mbs_only, cropped to the configured size. */
    public static byte[] sps(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        StringBuilder bits = new StringBuilder();
        u(bits, 66, 8);                        // profile_idc
        u(bits, 0xC0, 8);                      // constraint_set0 and 1
        u(bits, 40, 8);                        // level_idc
        ue(bits, 0);                           // seq_parameter_set_id
        ue(bits, 0);                           // log2_max_frame_num_minus4
        ue(bits, 2);                           // pic_order_cnt_type
        ue(bits, 1);                           // max_num_ref_frames
        u(bits, 0, 1);                         // gaps_in_frame_num_value_allowed_flag
        ue(bits, mbWidth - 1);
        ue(bits, mbHeight - 1);
        u(bits, 3, 2);                         // frame_mbs_only_flag, direct_8x8_inference_flag
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        u(bits, crop ? 1 : 0, 1);
        if (crop) {
            ue(bits, 0);
            ue(bits, (mbWidth * 16 - width) / 2);
            ue(bits, 0);
            ue(bits, (mbHeight * 16 - height) / 2);
        }
        u(bits, 0, 1);                         // vui_parameters_present_flag
        return nal(0x67, bits);
    }

    public static byte[] pps() {
        StringBuilder bits = new StringBuilder();
        ue(bits, 0);                           // pic_parameter_set_id
        ue(bits, 0);                           // seq_parameter_set_id
        u(bits, 0, 2);                         // CAVLC, bottom_field_pic_order_in_frame_present
        ue(bits, 0);                           // num_slice_groups_minus1
        ue(bits, 0);                           // num_ref_idx_l0_default_active_minus1
        ue(bits, 0);                           // num_ref_idx_l1_default_active_minus1
        u(bits, 0, 3);                         // weighted_pred_flag, weighted_bipred_idc
        ue(bits, 0);                           // pic_init_qp_minus26 (se 0)
        ue(bits, 0);                           // pic_init_qs_minus26 (se 0)
        ue(bits, 0);                           // chroma_qp_index_offset (se 0)
        u(bits, 4, 3);                         // deblocking control present, no constrained intra, no redundant
        return nal(0x68, bits);
    }

    private static void u(StringBuilder bits, int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bits.append((value >> i) & 1);
        }
    }

    private static void ue(StringBuilder bits, int value) {
        String code = Integer.toBinaryString(value + 1);
        bits.append("0".repeat(code.length() - 1)).append(code);
    }

    /** Start code, NAL header, then the RBSP with its stop bit and emulation prevention bytes. */
    private static byte[] nal(int header, StringBuilder bits) {
        bits.append('1');
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (int i = 0; i < bits.length(); i += 8) {
            int b = Integer.parseInt(bits.substring(i, i + 8), 2);
            if (zeros >= 2 && b <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }
}
