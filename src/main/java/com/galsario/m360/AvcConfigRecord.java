/*
 * Collects H.264 parameter sets and header fields, then writes them out as one configuration
 * record through writeTo(). Callers set profile, compatibility, level and the NAL length size, and
 * add at least one SPS and one PPS before writing. The static replaceStartCodes works separately
 * on a frame buffer, rewriting each 4-byte Annex B start code in place into the big-endian length
 * of the NAL unit after it. It shares no state with the record.
 */
package com.galsario.m360;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes an avcC record (ISO/IEC 14496-15): version 1, profile, compatibility, level, the NAL
 * length size, and the SPS and PPS sets. size() must match the layout that writeTo produces.
 */
public class AvcConfigRecord {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private int profile;
    private int compatibility;
    private int level;
    private int lengthSizeMinusOne;

    /**
     * Each entry wraps the caller's array without copying, so the whole array is written, and
     * later changes to it show up in the output.
     */
    private List<ByteBuffer> spsList;
    private List<ByteBuffer> ppsList;

    public AvcConfigRecord() {
        spsList = new ArrayList<>();
        ppsList = new ArrayList<>();
    }

    /**
     * Only the parameter sets are cleared; profile, level and the other header fields keep their
     * values.
     */
    public void clear() {
        spsList.clear();
        ppsList.clear();
    }

    public void addSps(byte[] sps) {
        spsList.add(ByteBuffer.wrap(sps));
    }

    public void addPps(byte[] pps) {
        ppsList.add(ByteBuffer.wrap(pps));
    }

    public void setProfile(int p) {
        profile = p;
    }

    public void setCompatibility(int c) {
        compatibility = c;
    }

    public void setLevel(int l) {
        level = l;
    }

    public void setLengthSizeMinusOne(int l) {
        lengthSizeMinusOne = l;
    }

    /**
     * The SPS count must fit its 5-bit field (1 to 31) and the PPS count one byte (1 to 255). With
     * os null the record is built and then discarded.
     */
    public void writeTo(OutputStream os) throws IOException {
        if (spsList.size() == 0 || spsList.size() > 31) {
            throw new IOException("SPS invalid");
        }
        if (ppsList.size() == 0 || ppsList.size() > 255) {
            throw new IOException("PPS invalid");
        }

        byte[] atom = new byte[size()];
        int i = 0;

        atom[i++] = 1; // configurationVersion
        atom[i++] = (byte) (profile & 0xFF);
        atom[i++] = (byte) (compatibility & 0xFF);
        atom[i++] = (byte) (level & 0xFF);
        // lengthSizeMinusOne 3 (4-byte NAL lengths) gives 0xFC | 3 = 0xFF; the six high bits are
        // set as reserved bits.
        atom[i++] = (byte) (0xFC | (lengthSizeMinusOne & 0x03));
        // One SPS gives 0xE0 | 1 = 0xE1.
        atom[i++] = (byte) (0xE0 | (spsList.size() & 0x1F));
        for (ByteBuffer sps : spsList) {
            byte[] buffer = sps.array();
            // Each set is prefixed with its length as a 16-bit big-endian value, e.g. 300 bytes
            // gives 0x01 0x2C.
            atom[i++] = (byte) ((buffer.length >> 8) & 0xFF);
            atom[i++] = (byte) (buffer.length & 0xFF);
            System.arraycopy(buffer, 0, atom, i, buffer.length);
            i += buffer.length;
        }
        atom[i++] = (byte) (ppsList.size() & 0xFF);
        for (ByteBuffer pps : ppsList) {
            byte[] buffer = pps.array();
            atom[i++] = (byte) ((buffer.length >> 8) & 0xFF);
            atom[i++] = (byte) (buffer.length & 0xFF);
            System.arraycopy(buffer, 0, atom, i, buffer.length);
            i += buffer.length;
        }

        if (os != null) {
            os.write(atom, 0, i);
        }
    }

    /**
     * Replace all NAL start codes with length and in place modification of h264 data
     * long start code = {0x00, 0x00, 0x00, 0x01}
     * short start code = {0x00, 0x00, 0x01}
     *
     * Note: Only support long start code
     */
    public static void replaceStartCodes(byte[] buffer, int offset, int size) {
        byte[] startCode = { 0x00, 0x00, 0x00, 0x01};
        // size is an end index into buffer, not a length counted from offset: the search stops
        // before it, and the last NAL unit runs up to it.
        int last = indexOfStartCode(buffer, startCode, offset, size);
        while (last != -1) {
            int current = indexOfStartCode(buffer, startCode, last + startCode.length, size);
            int nalLength;
            if (current != -1) {
                // Start codes at 0 and 10 with size 20 give lengths 10 − 0 − 4 = 6 and 20 − 10 − 4
                // = 6, each written over its own start code as 00 00 00 06.
                nalLength = current - last - startCode.length;
            } else {
                nalLength = size - last - startCode.length;
            }
            // The next start code is found before this one is overwritten, and that search begins
            // past it, so rewritten length bytes are never scanned.
            buffer[last] = (byte) ((nalLength >> 24) & 0xFF);
            buffer[last + 1] = (byte) ((nalLength >> 16) & 0xFF);
            buffer[last + 2] = (byte) ((nalLength >> 8) & 0xFF);
            buffer[last + 3] = (byte) (nalLength & 0xFF);
            last = current;
        }
    }


    /**
     * Byte-by-byte match from offset that returns the index of the first 0x00, or −1. Candidates
     * stop before size − 4, so a start code ending exactly at size is not reported.
     */
    private static int indexOfStartCode(byte[] buffer, byte[] startCode, int offset, int size) {
        int index;
        for (int i = offset; i < size - startCode.length; ++i) {
            index = i;
            boolean found = true;
            for (int j = 0; j < startCode.length; ++j, ++index) {
                if (buffer[index] != startCode[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Seven fixed bytes (five header bytes plus the SPS and PPS count bytes), plus two length
     * bytes and the data for each set. One 10-byte SPS and one 4-byte PPS give 7 + 12 + 6 = 25.
     */
    public int size() {
        int size = 5 + 1 + 1;
        for (ByteBuffer sps : spsList) {
            size += 2;
            size += sps.array().length;
        }

        for (ByteBuffer pps : ppsList) {
            size += 2;
            size += pps.array().length;
        }

        return size;
    }
}
