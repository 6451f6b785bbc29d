/*
 * Wraps another ProcessConfig, keeping its environment and putting fixed arguments in front of its
 * command. For example, prefix arguments p q over a command a b give p q a b.
 */
package com.galsario.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class PrefixedProcessConfig implements ProcessConfig  {
	private final ProcessConfig delegate;
	private final String[] prefixArgs;
	
	public PrefixedProcessConfig(ProcessConfig delegate, String... prefixArgs) {
		this.delegate = delegate;
		this.prefixArgs = prefixArgs;
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return delegate.getEnvironment();
	}

	@Override
	public String[] getCommand() {
		ArrayList<String> command = new ArrayList<String>();
		
		command.addAll(Arrays.asList(prefixArgs));
		command.addAll(Arrays.asList(delegate.getCommand()));
		
		return command.toArray(new String[0]);
	}

}
