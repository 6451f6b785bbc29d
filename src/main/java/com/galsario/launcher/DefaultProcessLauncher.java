/*
 * Starts one child process from a ProcessConfig and waits for it to end. setConfig must come
 * before start, and start before waitFor, because each uses the field the earlier call set;
 * waitFor then clears the process.
 */
package com.galsario.launcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class DefaultProcessLauncher implements ProcessLauncher {
	private ProcessConfig config;
	/**
	 * Defaults to the uid of the current process unless setUid replaces it.
	 */
	private int uid = android.os.Process.myUid();
	private Process process;
	
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	@Override
	public int getUid() {
		return uid;
	}

	public void setConfig(ProcessConfig config) {
		this.config = config;
	}

	@Override
	public void start() throws IOException {
		ProcessBuilder builder = new ProcessBuilder();
		
		Map<String, String> environment = config.getEnvironment();
		// A null environment leaves the inherited one unchanged; given entries are added over it.
		if(environment != null) {
			builder.environment().putAll(environment);
		}
		
		builder.command(config.getCommand());
		process = builder.start();
		
		// the child's standard streams are not used
		process.getInputStream().close();
		process.getErrorStream().close();
		process.getOutputStream().close();
	}

	@Override
	public void waitFor() {
		// An interrupt just retries the wait, so the call returns only once the child has exited.
		for(;;) {
			try {
				process.waitFor();
				break;
			}
			catch (InterruptedException e) {
				continue;
			}
		}
		
		process = null;
	}
	
	public static String getSelinuxContext() throws IOException {
		FileInputStream fis = new FileInputStream("/proc/self/attr/current");
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		try {
			// Returns the first line of the file, trimmed of surrounding whitespace.
			return reader.readLine().trim();
		}
		finally {
			fis.close();
		}
	}
}
