/*
 * Exposes the logging service as an OSGi component that hands nearly every call to a LogHandler
 * built from the configuration. activate must run first: it stores the context, creates the
 * handler and registers it for logging events. It then publishes this object through the static
 * hook and installs the management-log and JULI extenders. deactivate undoes these steps, clearing
 * the hook, uninstalling the extenders and unregistering every event handler recorded in
 * registrations. The log overloads all come down to one call, with "reactor" as the default
 * prefix.
 */
package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.internal.extender.IJuliLoggerExtender;
import com.valbevan.fusionreactor.plugin.internal.extender.IManagementLog;
import com.valbevan.fusionreactor.plugin.internal.noscr.JuliLoggerExtender;
import com.valbevan.fusionreactor.plugin.internal.noscr.ManagementLogImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IFusionLoggerService.class)
public class LoggingServiceComponent implements IFusionLoggerService {

	private final static String DOUBLE_QUOTE = "\"", ESCAPED_DOUBLE_QUOTE = "\"\"";
	private ComponentContext context;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	private LogHandler logHandler;
	private IJuliLoggerExtender juliLoggerExtender;
	private IManagementLog mgmtLog;
	/**
	 * Collects each event-handler registration so deactivate can unregister them.
	 */
	private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

	// Doubles every double quote in the string
	private static String escapeQuotes(String s) {
		if (s == null) {
			return null;
		}

		int i = 0, sLength = s.length();
		StringBuffer sb = null;
		int c = 0, x = 0;

		while ((i = s.indexOf(DOUBLE_QUOTE, i)) > -1) {
			i++;
			c++;
		}

		if (c == 0) {
			return (s);
		}

		sb = new StringBuffer(sLength + c);

		for (i = 0; (x = s.indexOf(DOUBLE_QUOTE, i)) > -1; i = x + 1) {
			sb.append(s.substring(i, x));
			sb.append(ESCAPED_DOUBLE_QUOTE);
		}

		sb.append(s.substring(i));

		return sb.toString();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void activate(ComponentContext context) {
		// The context must be set first, because registerOsgiEventHandler reads the bundle context
		// from it.
		this.context = context;
		logHandler = new LogHandler(configuration);
		registerOsgiEventHandler(logHandler);

		FusionLoggerServiceHook.setLogger(this);
		// A failure here, like one in the JULI step below, does not stop activation. The stack
		// trace is printed only when the system property _FR_DEBUG is set to any value.
		try {
			mgmtLog = new ManagementLogImpl(this);
			mgmtLog.install();
		} catch (Throwable t) {
			if (System.getProperty("_FR_DEBUG") != null) {
				t.printStackTrace();
			}
		}

		try {
			// juli integration
			juliLoggerExtender = new JuliLoggerExtender(this,
					configuration.getBooleanValue("logging.capture.tomcat"));
			juliLoggerExtender.install();
			// Runs only if install succeeded, so an extender that failed to install is never
			// registered for events.
			registerOsgiEventHandler(juliLoggerExtender);
		} catch (Throwable t) {
			if (System.getProperty("_FR_DEBUG") != null) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Subscribes the handler to two event topics and tags it with this class's name.
	 */
	private void registerOsgiEventHandler(EventHandler eventHandler) {
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC,
				new String[]{"loggingEvent", "com/valbevan/fusionreactor/plugin/observability/api/log/ILogAPI"});
		props.put("Service Name", this.getClass().getName());
		registrations.add(context.getBundleContext().registerService(EventHandler.class.getName(), eventHandler, props));
	}

	protected void deactivate(ComponentContext context) {
		this.context = null;
		FusionLoggerServiceHook.setLogger(null);
		// The null checks cover extenders whose constructor threw during activate.
		if (juliLoggerExtender != null) {
			juliLoggerExtender.uninstall();
		}
		if (mgmtLog != null) {
			mgmtLog.uninstall();
		}
		for (ServiceRegistration<?> registration : registrations) {
			registration.unregister();
		}
	}

	/**
	 * A null prefix sends the message to the "reactor" log.
	 */
	private String getPrefixOrDefault(String logPrefix) {
		return logPrefix == null ? "reactor" : logPrefix;
	}

	@Override
	public void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t) {
		logHandler.log(getPrefixOrDefault(logPrefix), logDateTime, level, message, t);
	}

	public void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t, String appName,
			Long timestamp) {
		logHandler.log(getPrefixOrDefault(logPrefix), logDateTime, level, message, t, appName, timestamp);
	}

	/**
	 * The overloads without a date flag pass true, so their entries always carry a date and time.
	 */
	@Override
	public void log(String logPrefix, Level level, String message, Throwable t) {
		log(logPrefix, true, level, message, t);
	}

	public void log(Level level, String message, Throwable t) {
		log("reactor", level, message, t);
	}

	public void log(String logPrefix, Level level, String message) {
		log(logPrefix, level, message, null);
	}

	public void log(Level level, String message) {
		log("reactor", level, message, null);
	}

	public void log(String logPrefix, String message) {
		log(logPrefix, null, message, null);
	}

	public void log(String message) {
		log("reactor", null, message, null);
	}

	public void log(String logPrefix, Throwable t) {
		log(logPrefix, null, null, t);
	}

	public void log(Throwable t) {
		log("reactor", null, null, t);
	}

	public void log(Level level, Throwable t) {
		log("reactor", level, null, t);
	}

	/**
	 * When the configured "logging.level" is "DEBUG", the requested level is ignored and FINEST is
	 * set.
	 */
	public void setLevel(String logPrefix, Level level) {
		if (configuration.getStringValue("logging.level").equals("DEBUG")) {
			logHandler.setLevel(logPrefix, Level.FINEST);
		} else {
			logHandler.setLevel(logPrefix, level);
		}
	}

	public boolean isLoggable(String prefix, Level level) {
		return logHandler.isLoggable(prefix, level);
	}

	public Object getSystemMutex() {
		return logHandler.getMutex();
	}

	public void initLogging(boolean reopen) {
		logHandler.initLogging(reopen);
	}

	public boolean useNewLoggers() {
		return logHandler.useNewLoggers();
	}

	public void rotateLogPath() {
		throw new UnsupportedOperationException();
	}

	public void truncateLogFile(String fileName) {
		logHandler.truncateLogfile(fileName);
	}

	public void shutdown() {
		logHandler.shutdown();
	}

	public void getLogTail(String fileName, StringBuffer contents, boolean escapeHtml) {
		logHandler.getLogtail(fileName, contents, escapeHtml);
	}

	public boolean endsNumeric(File logPath) {
		return logHandler.endsNumeric(logPath);
	}

	public void logFromSource(String filename, String type, String text, String logSource) {
		logHandler.log(filename, type, text, logSource, null, null);
	}

	public void logFromSource(String filename, String type, String text, String logSource, String appName, Long timestamp) {
		logHandler.log(filename, type, text, logSource, appName, timestamp);
	}

	public File getLogfile(String key) {
		return logHandler.getLogfile(key);
	}

	public boolean deleteLog(String key) {
		return logHandler.deleteLog(key);
	}

	/**
	 * Null or empty input gives "" (two quote characters). Otherwise inner quotes are doubled and
	 * the text is wrapped, e.g. say "hi" becomes "say ""hi""".
	 */
	public String toLogQuotedString(String string) {
		if (string != null && string.length() > 0) {
			return DOUBLE_QUOTE + escapeQuotes(string) + DOUBLE_QUOTE;
		}

		return ESCAPED_DOUBLE_QUOTE;
	}

	/**
	 * Spaces become '+' only when the first space is past index 0, e.g. "a b c" becomes "a+b+c".
	 * Null or empty input gives "".
	 */
	public String toLogString(String string) {
		if (string != null && string.length() > 0) {
			if (string.indexOf(" ") > 0) {
				return string.replace(' ', '+');
			}
			return string;
		}
		return ESCAPED_DOUBLE_QUOTE;
	}

	/**
	 * For example, 42 gives "42", and null gives "" as with a null string.
	 */
	public String toLogString(Integer val) {
		return (val == null) ? toLogString((String) null) : toLogString(String.valueOf(val));
	}

	public String toLogString(Long val) {
		return (val == null) ? toLogString((String) null) : toLogString(String.valueOf(val));
	}

	/**
	 * Binds the configuration service.
	 *
	 * @param configuration the configuration service to bind.
	 */
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Unbinds the configuration service.
	 *
	 * @param configuration the configuration service to unbind.
	 */
	protected void unbindConfiguration(IConfiguration configuration) {
		// Clears the field only when the service being unbound is the one currently held.
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

}
