package com.valbevan.fusionreactor.plugin.internal.extender;

/**
 * A minimal interface for the Management.Log extender trigger logic regardless of if the implementation is present or
 * replaced with a dummy implementation.
 * 
 */
public interface IManagementLog
{
	/**
	 * Registers the logger with Management.
	 */
	void install();

	/**
	 * Unregisters the logger from Management.
	 * 
	 */
	void uninstall();
}
