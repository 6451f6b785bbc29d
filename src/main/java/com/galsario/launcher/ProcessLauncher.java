/*
 * Starts a process, waits for it to end, and reports a uid.
 */
package com.galsario.launcher;

import java.io.IOException;

public interface ProcessLauncher {
	public int getUid();
	public void start() throws IOException;
	public void waitFor();
}
