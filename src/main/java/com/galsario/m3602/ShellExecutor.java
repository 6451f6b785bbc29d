/*
 * Runs one child process at a time and feeds it newline-terminated commands through its stdin. Two
 * background threads consume its stdout and stderr. execute starts the process and readers and
 * must come before writeCommand. stop closes stdin, waits for the exit code, and clears all
 * process state so execute can start another process. copyAsset and installRawResource place files
 * from the app's assets or raw resources onto disk, and the installed raw resource is marked
 * executable.
 */
package com.galsario.m3602;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellExecutor extends Handler {

    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    private ShellListener listener;
    private final Context context;
    /**
     * A non-null process marks an active run: execute refuses to start while it is set, and stop
     * clears it.
     */
    private Process process;
    private OutputReader stderrReader;
    private OutputReader stdoutReader;
    private DataOutputStream stdin;

    public ShellExecutor(Context context) {
        logger.trace("");
        this.context = context;
    }

    public void setListener(ShellListener listener) {
        this.listener = listener;
    }

    public boolean copyAsset(String srcName, String dstName) throws IOException {
        logger.trace("srcName:{} dstName:{}", srcName, dstName);
        InputStream input = context.getAssets().open(srcName);
        // FileOutputStream creates or truncates dstName. I/O errors propagate as IOException, so
        // this method can only ever return true.
        OutputStream output = new FileOutputStream(dstName);
        byte[] buf = new byte[1024];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
        output.close();
        input.close();

        return true;
    }

    public boolean installRawResource(int srcId, String dstName) {
        logger.trace("srcId:{} dstName:{}", srcId, dstName);
        boolean result = true;

        // copy the exe to internal memory
        InputStream inStream = context.getResources().openRawResource(srcId);
        try {
            // Read the entire resource into a local byte buffer.
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            inStream.close();

            // MODE_PRIVATE writes into the app's own files directory. getFileStreamPath below
            // resolves that same file, so setExecutable applies to the bytes just written.
            FileOutputStream fos = context.openFileOutput(dstName, Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            // chmod +x on the installed file
            File filePtr = context.getFileStreamPath(dstName);
            filePtr.setExecutable(true);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading, writing or chmodding is reported as false rather than
            // thrown.
            result = false;
        }
        return result;
    }

    public boolean execute(String... command) {
        return execute(null, command);
    }

    public boolean execute(Map<String, String> environment, String... command) {
        logger.trace("+ command:{}", Arrays.toString(command));
        // Starting a second process before stop would overwrite the existing streams and readers,
        // so it is rejected.
        if (process != null) {
            throw new IllegalStateException("process exists");
        }
        try {
            // Add the given variables to the inherited environment.
            ProcessBuilder processBuilder = new ProcessBuilder();
            if (environment != null) {
                // putAll adds entries to the inherited environment and overrides any with the same
                // name.
                processBuilder.environment().putAll(environment);
            }
            processBuilder.command(command);
            // If start throws, process stays null and execute can be called again.
            process = processBuilder.start();

        } catch (IOException e) {
            logger.trace("command:{} exec failed", Arrays.toString(command));
            return false;
        }

        stdin = new DataOutputStream(process.getOutputStream());

        // With readLines false, both readers only drain their stream. This keeps the child from
        // blocking once a pipe buffer fills.
        stdoutReader = new OutputReader(process.getInputStream(), false);
        stdoutReader.start();

        stderrReader = new OutputReader(process.getErrorStream(), false);
        stderrReader.start();

        logger.trace("-");
        return true;
    }

    public boolean isRunning() {
        // The run counts as alive until the stdout reader hits end of stream. The result is false
        // before execute and after stop, because the reader is then null.
        return (stdoutReader != null) ? stdoutReader.isAlive() : false;
    }

    public int stop () {
        logger.trace("+");

        // Closing an already-closed Closeable has no effect.
        try {
            if (stdin != null) {
                // Closing stdin gives the child end-of-input, so a shell reading commands can exit
                // and waitFor below can return.
                stdin.close();
            }
        } catch (IOException e) {
            logger.error("Failed to close input stream\n", e);
        }

        int result = 0;
        // The loop retries waitFor on InterruptedException, so stop returns only after the process
        // has exited. Without a process it returns 0.
        while (true) {
            try {
                if (process != null) {
                    result = process.waitFor();
                    process.destroy();
                }
                break;
            } catch (InterruptedException e) {
                // Nothing to do, keep trying.
                logger.error("Interrupted {}", e.toString());
            }
        }

        // Clearing these fields resets the object so isRunning reports false and execute accepts a
        // new command.
        process = null;
        stdin = null;

        stderrReader = null;
        stdoutReader = null;

        logger.trace("- result:{}", result);
        return result;
    }

    public void writeCommand(String command) {
        logger.trace("command:<{}>", command);

        if (stdin != null) {
            try {
                // writeBytes writes only the low byte of each char, so only single-byte characters
                // pass through intact. The newline ends the command and flush sends it at once.
                // Without a running process, the command is dropped silently.
                stdin.writeBytes(command);
                stdin.writeBytes("\n");
                stdin.flush();
            } catch (IOException e) {
                logger.error("Error executing command\n", e);
            }
        }
    }

    class OutputReader extends Thread {
        private final InputStream stream;
        private final boolean readLines;
        private StringBuffer buffer;
        public OutputReader(InputStream stream, boolean readLines) {
            this.readLines = readLines;
            this.stream = stream;
            buffer = new StringBuffer();
        }
        @Override
        public void run() {
            try {
                // Either collect the output line by line, or discard all of it
                if (readLines) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    // readLine strips line terminators and lines are appended with no separator,
                    // e.g. output "a\nb" is stored as "ab".
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                } else {
                    while (stream.read() != -1);
                }

            } catch (IOException e) {
                logger.error("Read output failed\n", e);
            }
        }
        public String getOutput() {
            logger.trace("output:<{}>", buffer.toString());
            // The buffer is filled only when readLines is true; otherwise this returns an empty
            // string.
            return buffer.toString();
        }
    }

    public interface ShellListener {
        void onAttached(ShellExecutor shell);
    }
}
