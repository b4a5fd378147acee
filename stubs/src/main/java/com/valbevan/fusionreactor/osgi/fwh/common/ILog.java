// Stand-in for the host agent: the framework's own log.
package com.valbevan.fusionreactor.osgi.fwh.common;

import java.util.logging.Level;

public interface ILog {
	void log(Level level, String message, Throwable t);
}
