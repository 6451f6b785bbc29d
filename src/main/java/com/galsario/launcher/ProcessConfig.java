/*
 * Describes a process to start: its command line and the environment variables to add.
 */
package com.galsario.launcher;

import java.util.Map;

public interface ProcessConfig {
	public Map<String, String> getEnvironment();
	public String[] getCommand();
}
