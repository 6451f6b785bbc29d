/*
 * Holds a fixed command and an optional environment and returns them as given; with the varargs
 * constructor the environment is null, which DefaultProcessLauncher takes as nothing to add.
 */
package com.galsario.launcher;

import java.util.Map;

public class ArrayProcessConfig implements ProcessConfig {
	private final String[] command;
	private final Map<String, String> environment;
	
	public ArrayProcessConfig(String... command) {
		this(command, null);
	}
	
	public ArrayProcessConfig(String[] command, Map<String, String> env) {
		this.command = command;
		this.environment = env;
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return environment;
	}

	@Override
	public String[] getCommand() {
		return command;
	}

}
