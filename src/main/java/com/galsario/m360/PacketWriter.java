/*
 * Serializes a fixed 128-byte little-endian header for a video stream. It carries a sequence
 * number, the message type, a per-type code, the frame number and timestamp, and for video
 * messages the video size plus a letterbox layout. Setters store values and return this for
 * chaining. Setting the screen or video size recomputes where the video fits, centered on the
 * screen at uniform scale. write() zeroes the buffer and refills it from the current fields on
 * every call, so one writer can be reused for a series of packets.
 */
package com.galsario.m360;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketWriter {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * The ordinal is written at offset 4, so reordering these constants changes the values sent.
     */
    public enum MessageType {
        VIDEO_DATA,
        VIDEO_CODEC,
        HEART_BEAT,
    }

    /**
     * Always 128 bytes; write() sends the whole array whatever the type.
     */
    private byte[] buffer;
    private int screenWidth;
    private int screenHeight;
    private int videoWidth;
    private int videoHeight;
    private float offsetX;
    private float offsetY;
    private float scaledWidth;
    private float scaledHeight;
    private int seqNo;
    private MessageType type;
    private int frameNo;
    private int timestamp;

    public PacketWriter() {
        buffer = new byte[128];
    }

    public PacketWriter setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        computeLayout();

        return this;
    }

    public PacketWriter setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        computeLayout();

        return this;
    }

    public PacketWriter setSeqNo(int seq) {
        seqNo = seq;
        return this;
    }

    public PacketWriter setType(MessageType t) {
        type = t;
        return this;
    }

    public PacketWriter setFrameNo(int n) {
        frameNo = n;
        return this;
    }

    public PacketWriter setTimestamp(int t) {
        timestamp = t;
        return this;
    }

    public void write(OutputStream os) throws IOException {
        if (null == os) {
            return;
        }

        Arrays.fill(buffer, (byte) 0);

        writeInt(seqNo, buffer, 0);

        // type must be set before write(), since its ordinal is read here.
        writeShort((short) type.ordinal(), buffer, 4);
        // Heartbeats carry 30 here, all other types 6.
        writeShort((short) ((MessageType.HEART_BEAT == type) ? 30 : 6), buffer, 6);
        writeInt(frameNo, buffer, 8);
        writeInt(timestamp, buffer, 12);

        // VIDEO_CODEC falls through, so it carries the video size at 16 and also the full block
        // from 40. HEART_BEAT leaves bytes 16 to 127 zero.
        switch (type) {
            case VIDEO_CODEC: {
                writeFloat((float) videoWidth, buffer, 16);
                writeFloat((float) videoHeight, buffer, 20);
            } // fallthrough
            case VIDEO_DATA: {
                writeFloat((float) videoWidth, buffer, 40);
                writeFloat((float) videoHeight, buffer, 44);
                writeFloat(offsetX, buffer, 48);
                writeFloat(offsetY, buffer, 52);
                writeFloat(scaledWidth, buffer, 56);
                writeFloat(scaledHeight, buffer, 60);
                break;
            }
            default:
                break;
        }

        os.write(buffer);
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01.
     */
    private void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    private void writeFloat(float value, byte[] buffer, int offset) {
        writeInt(Float.floatToIntBits(value), buffer, offset);
    }

    private void computeLayout() {

        // Until all four sizes are non-zero, the layout fields keep their previous values,
        // starting at 0.
        if (0 == screenWidth || 0 == screenHeight || 0 == videoWidth || 0 == videoHeight) {
            return;
        }

        float scaleX = (float) screenWidth / (float) videoWidth;
        float scaleY = (float) screenHeight / (float) videoHeight;
        // The smaller ratio makes the video fit inside the screen. For example, screen 1920x1200
        // and video 1280x720 give scaleX 1.5 and scaleY 1.667, so scale is 1.5. The video is then
        // 1920x1080 with offsetX 0 and offsetY 60.
        float scale = Math.min(scaleX, scaleY);

        scaledWidth = scale * videoWidth;
        scaledHeight = scale * videoHeight;

        offsetX = ((float) screenWidth - scaledWidth) / 2f;
        offsetY = ((float) screenHeight - scaledHeight) / 2f;
    }
}
