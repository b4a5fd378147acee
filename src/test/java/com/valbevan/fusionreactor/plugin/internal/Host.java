package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import hoststub.HostConfiguration;
import hoststub.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;

import org.apache.juli.AsyncFileHandler;
import org.junit.rules.ExternalResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.launch.Framework;

/**
 * Starts the host stand-in with the freshly built bundle and a log folder of its own, and reaches its services as the
 * host does.
 */
final class Host extends ExternalResource {
	private static final String SCR_RUNTIME = "org.osgi.service.component.runtime.ServiceComponentRuntime";
	private final String[] settings;
	File logdir;
	Framework framework;
	BundleContext context;
	HostConfiguration config;
	IFusionLoggerService logger;

	/** @param settings key=value pairs that replace those of stubs/host.properties */
	Host(String... settings) {
		this.settings = settings;
	}

	@Override
	public void before() throws Exception {
		// A new temporary folder on every start, so each host begins with no log files.
		logdir = Files.createTempDirectory("logs").toFile();
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("host.properties"))) {
			properties.load(in);
		}
		// The settings are applied after this line, so a "logdir=..." setting would override the
		// temporary folder.
		properties.setProperty("logdir", logdir.getPath());
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}
		// The file sits next to the folder, for example logs123 beside logs123.properties, so it
		// never shows among the log files.
		File file = new File(logdir.getPath() + ".properties");
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		// Needs the system properties host.properties and bundle.jar from the build; without them
		// the file streams fail.
		framework = Launcher.start(file, new File(System.getProperty("bundle.jar")));
		context = framework.getBundleContext();
		config = (HostConfiguration) service(IConfiguration.class);
		logger = service(IFusionLoggerService.class);
	}

	<T> T service(Class<T> type) {
		ServiceReference<T> ref = context.getServiceReference(type);
		// Null when no service of that type is registered.
		return ref == null ? null : context.getService(ref);
	}

	/**
	 * Tomcat's file handler (the host stand-in's) writing into the log folder; made here, since a test class that
	 * names it can't be scanned outside the boot class path that its hook interface needs.
	 */
	Handler tomcatHandler(String prefix) {
		return new AsyncFileHandler(logdir.getPath(), prefix, ".log");
	}

	/** Hides the services of that type from every lookup until the returned registration is unregistered. */
	ServiceRegistration<FindHook> hide(Class<?> type) {
		// Matches only the first objectClass entry, so a service whose first registered interface
		// is another type stays visible.
		FindHook hook = (context, name, filter, all, refs) -> refs
				.removeIf(ref -> ((String[]) ref.getProperty("objectClass"))[0].equals(type.getName()));
		return context.registerService(FindHook.class, hook, null);
	}

	Bundle bundle(String symbolicName) {
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getSymbolicName().equals(symbolicName)) {
				return bundle;
			}
		}
		return null;
	}

	Bundle plugin() {
		return bundle("local.logging.plugin");
	}

	/** The text of the named log's file, or "" when it has none. */
	String text(String log) throws Exception {
		// Reads whichever file the service names at the moment, so after a layout or logdir change
		// it follows the new file.
		return read(logger.getLogfile(log));
	}

	static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	/** Name and state of each of the plug-in's components, from SCR's runtime service. */
	Map<String, Integer> componentStates() throws Exception {
		Map<String, Integer> states = new HashMap<String, Integer>();
		for (Object description : descriptions()) {
			Collection<?> configurations = (Collection<?>) scr("getComponentConfigurationDTOs", description);
			// Only the first configuration counts; a component without one is reported with state
			// 0.
			Object configuration = configurations.isEmpty() ? null : configurations.iterator().next();
			states.put((String) field(description, "name"),
					configuration == null ? 0 : (Integer) field(configuration, "state"));
		}
		return states;
	}

	/** Enables or disables one of the plug-in's components through SCR's runtime service, and waits for it. */
	void enable(String component, boolean enable) throws Exception {
		for (Object description : descriptions()) {
			if (field(description, "name").equals(component)) {
				Object promise = scr(enable ? "enableComponent" : "disableComponent", description);
				// Blocks until SCR has finished enabling or disabling the component.
				call("org.osgi.util.promise.Promise", promise, "getValue");
			}
		}
	}

	@Override
	public void after() {
		try {
			framework.stop();
			// Waits at most 10 seconds for the framework to stop.
			framework.waitForStop(10000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Collection<?> descriptions() throws Exception {
		// The cast to Object passes the array as one argument instead of spreading it over the
		// varargs.
		return (Collection<?>) scr("getComponentDescriptionDTOs", (Object) new Bundle[] { plugin() });
	}

	private Object scr(String method, Object... args) throws Exception {
		// The runtime service is looked up through SCR's own context, so the reference matches the
		// type from SCR's class space.
		BundleContext scr = bundle("org.apache.felix.scr").getBundleContext();
		return call(SCR_RUNTIME, scr.getService(scr.getServiceReference(SCR_RUNTIME)), method, args);
	}

	// Calls a method of an object whose type lives in SCR's class space, through that type.
	private Object call(String type, Object target, String method, Object... args) throws Exception {
		for (Method m : bundle("org.apache.felix.scr").loadClass(type).getMethods()) {
			// Methods are matched by name and parameter count only; the first match is invoked.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static Object field(Object dto, String name) throws Exception {
		// DTO fields are public, and they are read reflectively because the DTO types live in
		// SCR's class space.
		return dto.getClass().getField(name).get(dto);
	}
}
