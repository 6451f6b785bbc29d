/*
 * Runs a thread that connects to a local socket named by SOCKET_PATH and copies every byte it
 * receives into java.pcm in external storage. shutdown() is meant for another thread: it shuts
 * down and closes the socket and sets the volatile stopped flag, which ends the outer loop, while
 * the closed socket ends the inner read loop. After each stream ends, the outer loop goes back to
 * connect() on the same socket. A failed connect, or a file that cannot be opened, ends the
 * thread.
 */
package com.galsario.m360;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSocketClient extends Thread {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Public and not final, so a new value must be set before start() to take effect. The
     * one-argument LocalSocketAddress constructor looks the name up in the abstract namespace.
     */
    public static String SOCKET_PATH = "/test/socket/localNativeServer";

    private LocalSocket socket = new LocalSocket();;
	/**
	 * Volatile because shutdown() writes it on the caller's thread while run() reads it on this
	 * one.
	 */
	private volatile boolean stopped = false;
    private InputStream input;

    final int bufferSize = 4096;

    /**
     * Each read asks for at most bufferSize/2, so only the first 2048 bytes of this array are ever
     * filled.
     */
    byte[] buffer = new byte[bufferSize];
    int bytesRead=0;
    int total = 0;
    int offset=0;
	
	/**
	 * Ends the client from any thread: the socket is closed and this client thread is stopped.
	 */
	public void shutdown(){
        log.trace("");
        try {
            // Shutting down input makes a read blocked in run() end, so the inner loop exits
            // without waiting for more data.
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		stopped = true;
		interrupt();
	}
	
	public void run(){
        log.trace("");
        // Every connection writes to this same fixed path.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/java.pcm";
        FileOutputStream fos = null;
        while(!stopped){

            if(socket != null) {
                try {
                    log.debug("begins to connect()");
                    socket.connect(new LocalSocketAddress(SOCKET_PATH));
                } catch (Exception e) {
                    log.error("connect() failed!!!");
                	e.printStackTrace();
                    break;
                }


                log.debug("connected to server:{}", SOCKET_PATH);
                try {
                    input = socket.getInputStream();
                } catch (IOException e) {
                    log.error("getInputStream() failed!!!");
                    e.printStackTrace();
                    continue;
                } // end of catch

                try {
                    // The file is opened fresh for each connection, so a new stream overwrites the
                    // previous one instead of appending to it.
                    fos = new FileOutputStream(path);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    fos = null;
                    // Nowhere to copy to: the client ends.
                    break;
                }

                // The inner loop exits when read throws or the stream ends.
                while(socket != null) {

                    try {
                        // Blocks until data arrives and returns at most 2048 bytes, or -1 once the
                        // peer closes the stream.
                        bytesRead = input.read(buffer,0,bufferSize/2);
                    } catch (IOException ex) {
                        log.error("there is an exception when reading socket");
                        ex.printStackTrace();
                        break;
                    }

                    // A zero-byte read writes nothing and loops again. Only -1 counts as end of
                    // stream.
                    if(bytesRead >= 0)
                    {
                        log.debug("Receive data from socket, bytesRead:{}", bytesRead);
                        try {
                            fos.write(buffer, 0, bytesRead);
                        } catch (IOException e) {
                            // A failed write is only printed; reading goes on, so those bytes are
                            // lost from the file.
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        break;
                    }
                }//End of while

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//end of if
            else {
                log.error("The localSocket client is NULL !!!");
                stopped = true;
                break;
            }
        }// end of while

        log.debug("The LocalSocketJavaClient thread is going to stop !!!");
        // Runs on every exit path of the loop, including the breaks on a failed connect or file
        // open.
        if(socket != null)
        {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}	
}
