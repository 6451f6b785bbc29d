/*
 * Answers NTP timing requests on UDP port 7010 from its own thread. Each reply takes its receive
 * and transmit times from the device uptime clock and echoes the request's transmit time as its
 * origin. start() clears the ready flag, run() sets it under the lock as its first step, and
 * waitReady() blocks on that lock until then. stopServing() interrupts the thread; the loop checks
 * the interrupt between receives, and the 3 s receive timeout makes it check again when no
 * requests arrive.
 */
package com.galsario.m360;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpTimingServer extends Thread {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    /**
     * Written under the lock by run() and read under it by waitReady(); start() resets it before
     * the thread exists.
     */
    private boolean ready;

    @Override
    public void start() {
        ready = false;
        super.start();
    }

    @Override
    public void run() {
        log.info("+");

        synchronized (this) {
            ready = true;
            notifyAll();
        }

        // The socket is closed on every way out, so port 7010 is free for the next server.
        try (DatagramSocket socket = new DatagramSocket(7010)) {
            // An interrupt does not wake a blocked DatagramSocket.receive, so this timeout bounds
            // how long the loop takes to notice stopServing(), to about 3 s.
            socket.setSoTimeout(3000);
            socket.setReuseAddress(true);

            // Response template, reused for every request
            NtpV3Packet req = new NtpV3Impl();
            NtpV3Packet res = new NtpV3Impl();
            res.setMode(NtpV3Packet.MODE_SERVER);
            res.setVersion(NtpV3Packet.VERSION_4);
            res.setStratum(1);
            res.setPoll(2);
            res.setReferenceId(ByteBuffer.wrap("AIRP".getBytes()).getInt());
            res.setPrecision(232);

            DatagramPacket reqPkt = req.getDatagramPacket();
            DatagramPacket resPkt = res.getDatagramPacket();

            NtpTimestamp receiveStamp = new NtpTimestamp();
            NtpTimestamp transmitStamp = new NtpTimestamp();

            while (!isInterrupted()) {
                try {
                    socket.receive(reqPkt);
                } catch (SocketTimeoutException ignore) {
                    continue;
                }

                // Each reply goes back to the address and port the request came from.
                resPkt.setPort(reqPkt.getPort());
                resPkt.setAddress(reqPkt.getAddress());

                // Each time is read just before it is set. The uptime clock does not count deep
                // sleep.
                receiveStamp.setMillis(SystemClock.uptimeMillis());
                res.setReceiveTimeStamp(new TimeStamp(receiveStamp.getPacked()));
                res.setOriginateTimeStamp(req.getTransmitTimeStamp());

                transmitStamp.setMillis(SystemClock.uptimeMillis());
                res.setTransmitTime(new TimeStamp(transmitStamp.getPacked()));

                socket.send(resPkt);
            }

            socket.close();
        } catch (SocketException e) {
            log.error("Failed to create UDP socket", e);
        } catch (IOException e) {
            log.error("Failed to serve NTP", e);
        }

        log.info("-");
    }

    /**
     * notifyAll also releases a thread blocked in waitReady().
     */
    synchronized void stopServing() {
        log.trace("");
        interrupt();
        notifyAll();
    }

    /**
     * Waits at most once. A stopServing() or an interrupt of the caller during the wait makes it
     * return the current flag, which is false if run() has not begun.
     */
    synchronized boolean waitReady() {
        if (!ready) {
            try {
                wait();
            } catch (InterruptedException e) {

            }
        }

        return ready;
    }
}
