package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    /** A frame of several NAL units goes out with each start code replaced by its unit's length. */
    @Test
    public void startCodesBecomeNalLengthsWithinTheFrame() {
        byte[] frame = {9, 0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 5, 0, 0, 0, 1, 0x65, 7, 7, 0, 0, 0, 1};
        AvcConfigRecord.replaceStartCodes(frame, 1, 20);
        assertArrayEquals(new byte[] {9, 0, 0, 0, 2, 0x67, 1, 0, 0, 0, 2, 0x68, 5, 0, 0, 0, 3, 0x65, 7, 7, 0, 0, 0, 1}, frame);
    }
}
