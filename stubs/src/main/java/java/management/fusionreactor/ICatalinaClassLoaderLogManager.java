// Stand-in for the host agent: boot-classpath hook through which Tomcat's class loader log manager reports its loggers.
package java.management.fusionreactor;

import java.util.Map;
import java.util.logging.Logger;

public interface ICatalinaClassLoaderLogManager {
	void addLogger(Logger logger);

	void resetLoggers(Logger rootLogger, Map<String, Logger> loggers);
}
