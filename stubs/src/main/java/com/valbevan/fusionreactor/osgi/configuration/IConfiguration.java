// Stand-in for the host agent: the configuration service in its other API version.
package com.valbevan.fusionreactor.osgi.configuration;

public interface IConfiguration {
	String getStringValueOrDefault(String key, String defaultValue);

	boolean getBooleanValueOrDefault(String key, boolean defaultValue);
}
