/*
 * Converts between milliseconds and the 64-bit NTP layout, which holds 32-bit seconds and a 32-bit
 * binary fraction. Each public setter recomputes every field from its input and returns this.
 */
package com.galsario.m360;

public class NtpTimestamp {
    private long seconds;
    private long fraction;
    private long millis;
    private long packed;

    public long getSeconds() {
        return seconds;
    }

    private void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public long getFraction() {
        return fraction;
    }

    private void setFraction(long fraction) {
        this.fraction = fraction;
    }

    public long getMillis() {
        return millis;
    }

    public NtpTimestamp setMillis(long millis) {
        this.millis = millis;
        seconds = millis / 1000;
        // Scales the sub-second milliseconds to units of 1/2^32 s. For example, 1500 ms gives
        // seconds 1 and fraction 500 * 2^32 / 1000 = 0x80000000.
        fraction = ((millis % 1000) * 0x100000000L) / 1000;
        packed = (seconds << 32) | fraction;
        return this;
    }

    public long getPacked() {
        return packed;
    }

    public NtpTimestamp setPacked(long packed) {
        this.packed = packed;
        seconds = (packed >>> 32) & 0xFFFFFFFFL;
        fraction = (packed) & 0xFFFFFFFFL;
        // After setPacked, fraction holds rounded milliseconds rather than the binary fraction
        // that setMillis stores. For example, 0x80000000 becomes 500.
        fraction = Math.round(1000.0 * fraction / ((double) 0x100000000L));
        millis = seconds * 1000L + fraction;
        return this;
    }
}
