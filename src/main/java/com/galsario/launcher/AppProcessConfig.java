/*
 * Describes a process that runs a class of this app through app_process. The environment points
 * CLASSPATH at the installed package file so the class can be loaded, and the command names that
 * class followed by any extra arguments.
 */
package com.galsario.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppProcessConfig implements ProcessConfig {
	private final Context context;
	private final Class<?> targetClass;
	private final String[] extraArgs;
	
	public AppProcessConfig(Context context, Class<?> targetClass, String... extraArgs) {
		this.context = context;
		this.targetClass = targetClass;
		this.extraArgs = extraArgs;
	}
	
	public AppProcessConfig(Context context, Class<?> targetClass) {
		this(context, targetClass, new String[0]);
	}

	@Override
	public Map<String, String> getEnvironment() {
		Map<String, String> environment = new HashMap<String, String>();
		
		environment.put("CLASSPATH", context.getApplicationInfo().publicSourceDir);
		
		return environment;
	}

	@Override
	public String[] getCommand() {
		ArrayList<String> command = new ArrayList<String>();
		
		command.add("app_process");
		// The "/" argument sits before the class name, so for class a.B with extra argument x the
		// command is app_process / a.B x.
		command.add("/");
		command.add(targetClass.getName());
		command.addAll(Arrays.asList(extraArgs));
		
		return command.toArray(new String[0]);
	}

}
