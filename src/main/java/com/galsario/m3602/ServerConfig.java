package com.galsario.m3602;

import java.util.Locale;

public class ServerConfig {

    private static final String QA_SERVER_URL = "https://qa.api.service.example";
    private static final String PROD_SERVER_URL = "https://api.service.example";

    private static final boolean debugEnabled = false;
    /**
     * debugEnabled is a constant false, so this always returns true and getServerUrl() always
     * picks the production URL.
     */
    public static boolean isProduction() {
        return debugEnabled == false;
    }

    /**
     * The two bits are independent: setting or clearing one never changes the other.
     */
    private static int flags = 0;
    private static final int FLAG_BIT_2 = 0x00000002;
    private static final int FLAG_BIT_1 = 0x00000001;
    public static final boolean isFlagBit2Set() {
        return FLAG_BIT_2 == (flags & FLAG_BIT_2);
    }
    public static final boolean isFlagBit1Set() {
        return FLAG_BIT_1 == (flags & FLAG_BIT_1);
    }
    public static final void setFlagBit2(boolean set) {
        if (set)
            flags = flags | FLAG_BIT_2; // turn on bit
        else
            flags = flags & ~FLAG_BIT_2; // turn off bit
    }
    public static final void setFlagBit1(boolean set) {
        if (set)
            flags = flags | FLAG_BIT_1; // turn on bit
        else
            flags = flags & ~FLAG_BIT_1; // turn off bit
    }

    public static final String getServerUrl() {
        return isProduction() ? PROD_SERVER_URL : QA_SERVER_URL;
    }

    /**
     * Returns a string that hex dumps a subset of the buffer
     *
     * @param  buffer The bytes to be dumped
     * @param  offset The offset into buffer of the first byte to dump
     * @param  dumpSize The number of bytes to dump
     * @return The string that contains the hex representation of the input byte array
     */
    public static String hexDump(byte[] buffer, int offset, int dumpSize) {

        // The dump is clipped at the end of the buffer. If offset is at or past the end, the count
        // is zero or negative and the result is an empty string.
        int numToDump = Math.min(dumpSize, buffer.length - offset);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numToDump; ++i) {
            // A negative byte prints as its unsigned 8-bit value, so -1 becomes "ff".
            sb.append(String.format(Locale.US, "%02x", buffer[offset + i]));

            // Every 16th byte ends a line and all others are followed by a space. trim() then
            // drops the final separator, so {0x0a, 0xff} gives "0a ff".
            if ((i + 1) % 16 == 0) {
                sb.append("\n");
            } else {
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }
}
