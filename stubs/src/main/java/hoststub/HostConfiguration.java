// Stand-in for the host agent: its configuration service, in both API versions, with values from a properties file.
// set(key, value) stores a value and sends the change, through EventAdmin, to each settings watch that names the key.
package hoststub;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class HostConfiguration implements com.valbevan.fusionreactor.config.osgi.IConfiguration,
		com.valbevan.fusionreactor.osgi.configuration.IConfiguration {
	private final Properties values = new Properties();
	private final BundleContext context;
	private volatile String timeStamp = "";

	public HostConfiguration(File file, BundleContext context) throws IOException {
		this.context = context;
		try (InputStream in = new FileInputStream(file)) {
			values.load(in);
		}
	}

	@Override
	public String getStringValue(String key) {
		return getStringValue(key, null);
	}

	@Override
	public String getStringValue(String key, String defaultValue) {
		if ("logpath".equals(key)) {
			String logdir = values.getProperty("logdir");
			if (logdir == null) {
				return defaultValue;
			}
			return timeStamp.isEmpty() ? logdir : logdir + "/" + timeStamp;
		}
		return values.getProperty(key, defaultValue);
	}

	@Override
	public boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		String value = getStringValue(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	@Override
	public int getIntValue(String key) {
		return getIntValue(key, 0);
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		String value = getStringValue(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	@Override
	public Properties getAsProperties() {
		Properties copy = new Properties();
		copy.putAll(values);
		return copy;
	}

	@Override
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp == null ? "" : timeStamp;
	}

	@Override
	public String getStringValueOrDefault(String key, String defaultValue) {
		return getStringValue(key, defaultValue);
	}

	@Override
	public boolean getBooleanValueOrDefault(String key, boolean defaultValue) {
		return getBooleanValue(key, defaultValue);
	}

	/** Stores the value and sends the change to the topic of each watch that names the key. */
	public void set(String key, String value) throws InvalidSyntaxException {
		values.setProperty(key, value);
		ServiceReference<EventAdmin> adminRef = context.getServiceReference(EventAdmin.class);
		EventAdmin admin = adminRef == null ? null : context.getService(adminRef);
		if (admin == null) {
			return;
		}
		for (ServiceReference<IConfigurationEvent> ref : context.getServiceReferences(IConfigurationEvent.class, null)) {
			IConfigurationEvent watch = context.getService(ref);
			if (watch != null && watch.buildWatcherKeys().contains(key)) {
				admin.sendEvent(new Event(watch.getEventTopic(), Collections.singletonMap(key, value)));
			}
		}
	}
}
