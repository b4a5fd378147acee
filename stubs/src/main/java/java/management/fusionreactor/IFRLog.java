// Stand-in for the host agent: boot-classpath logging hook.
package java.management.fusionreactor;

import java.util.logging.Level;

public interface IFRLog {
	void log(String logPrefix, Level level, String message, Throwable t);
}
