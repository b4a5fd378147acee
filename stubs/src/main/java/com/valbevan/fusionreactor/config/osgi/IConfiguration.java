// Stand-in for the host agent: the configuration service, as the logging service reads it.
package com.valbevan.fusionreactor.config.osgi;

import java.util.Properties;

public interface IConfiguration {
	String getStringValue(String key);

	String getStringValue(String key, String defaultValue);

	boolean getBooleanValue(String key);

	boolean getBooleanValue(String key, boolean defaultValue);

	int getIntValue(String key);

	int getIntValue(String key, int defaultValue);

	Properties getAsProperties();

	/** Sets the log area's timestamp: logpath is logdir, plus /timestamp when it is not empty. */
	void setTimeStamp(String timeStamp);
}
