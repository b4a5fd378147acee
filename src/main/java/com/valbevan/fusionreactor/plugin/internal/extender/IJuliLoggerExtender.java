package com.valbevan.fusionreactor.plugin.internal.extender;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * A minimal interface for the Juli logger extender trigger logic regardless of if the implementation is present or
 * replaced with a dummy implementation.
 * 
 */
public interface IJuliLoggerExtender extends EventHandler
{

	/**
	 * Registers the extender so that it is notified about loggers.
	 */
	void install();

	/**
	 * Unregisters the extender.
	 */
	void uninstall();

	/**
	 * Receives notification that the FusionReactor Plugin configuration has been modified. The EventHandler must
	 * execute very quickly and shall avoid lengthy processing and especially any waits. Events may be processed on the
	 * same thread as the sender!
	 * 
	 * @param event
	 *            The FusionReactor Plugin configuration event. This event must not be modified.
	 */
	void handleEvent( Event event );

}
