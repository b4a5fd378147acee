/*
 * Checks the OSGi LogService the plug-in gives other bundles. It covers where messages are
 * written: the osgi log, a plug-in's own log, the host log on stderr when the logging component is
 * disabled, or stdout when that log is hidden too. It also checks that messages from a stopped
 * bundle are dropped. Host is driven by hand instead of through a ClassRule, so that System.out
 * and System.err can be swapped for in-memory buffers before the framework starts and put back
 * after it stops.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/** The OSGi LogService that every other bundle gets. */
public class OsgiLogServiceIT {
	/**
	 * These buffers collect everything printed to stdout and stderr from start to stop, and the
	 * fallback tests read from them.
	 */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream(), ERR = new ByteArrayOutputStream();
	private static PrintStream out, err;
	private static final Host host = new Host();

	@BeforeClass
	public static void start() throws Exception {
		out = System.out;
		err = System.err;
		// The streams are swapped before host.before(), so output printed while the framework
		// starts also goes to the buffers.
		System.setOut(new PrintStream(OUT, true));
		System.setErr(new PrintStream(ERR, true));
		host.before();
	}

	@AfterClass
	public static void stop() {
		host.after();
		// The real streams are put back only after the framework has stopped.
		System.setOut(out);
		System.setErr(err);
	}

	private static LogService logServiceOf(Bundle bundle) {
		BundleContext context = bundle.getBundleContext();
		return context.getService(context.getServiceReference(LogService.class));
	}

	@Test
	public void aBundlesLogLandsInTheOsgiLog() throws Exception {
		LogService log = logServiceOf(host.context.getBundle());
		ServiceReference<?> ref = host.context.getServiceReference(LogService.class);
		log.log(LogService.LOG_WARNING, "osgi message");
		log.log(ref, LogService.LOG_ERROR, "with reference", new IllegalStateException("osgi trouble"));
		log.log(LogService.LOG_DEBUG, "debug message");

		String text = host.text("osgi");
		String name = "[" + host.context.getBundle().getSymbolicName() + "] ";
		// The expected line format is " LEVEL [bundle symbolic name] ", then "(reference) " when a
		// reference is given, then the message. LOG_ERROR is written as SEVERE.
		assertTrue(text.contains(" WARNING " + name + "osgi message"));
		assertTrue(text.contains(" SEVERE " + name + "(" + ref + ") with reference"));
		assertTrue(text.contains("java.lang.IllegalStateException: osgi trouble"));
		// LOG_DEBUG is below the default level, so the debug message is not expected in the log.
		assertFalse(text.contains("debug message"));
	}

	@Test
	public void aPluginLogsToItsOwnLog() throws Exception {
		Bundle bundle = host.bundle("org.osgi.service.component");
		LogService log = logServiceOf(bundle);
		// Registering IPluginService marks the bundle as a plug-in. From then on its messages go
		// to "plugin-" plus its symbolic name, not to the osgi log.
		bundle.getBundleContext().registerService(IPluginService.class, new IPluginService() {
		}, null);
		log.log(LogService.LOG_INFO, "plugin message");

		assertTrue(host.text("plugin-org.osgi.service.component").contains(" INFO plugin message"));
		assertFalse(host.text("osgi").contains("plugin message"));
	}

	@Test
	public void withoutTheLoggingServiceItGoesToTheHostLogThenToStdout() throws Exception {
		LogService log = logServiceOf(host.bundle("org.osgi.util.promise"));
		String component = "com.valbevan.fusionreactor.plugin.internal.LoggingServiceComponent";
		host.enable(component, false);
		try {
			log.log(LogService.LOG_WARNING, "to the host log");
			assertTrue(ERR.toString().contains("WARNING org.osgi.util.promise: to the host log"));

			// Once ILog is hidden as well, the line falls through to stdout in the form "LEVEL
			// <token> bundle : ... : message". The finally block re-enables the component for the
			// other tests.
			ServiceRegistration<?> hook = host.hide(ILog.class);
			log.log(LogService.LOG_INFO, "to stdout");
			hook.unregister();
			assertTrue(OUT.toString().matches("(?s).*INFO \\S+ org.osgi.util.promise : .* : to stdout.*"));
		} finally {
			host.enable(component, true);
		}
	}

	@Test
	public void aBundleThatIsNotActiveIsIgnored() throws Exception {
		Bundle bundle = host.bundle("org.osgi.util.function");
		LogService log = logServiceOf(bundle);
		// Once stopped, the bundle is no longer active, and its message is expected neither in the
		// osgi log nor as an "ERROR:" line on either stream. The assertion message shows all
		// captured output.
		bundle.stop();
		log.log(LogService.LOG_ERROR, "from a stopped bundle");

		assertFalse(host.text("osgi").contains("from a stopped bundle"));
		assertFalse(OUT.toString() + ERR, (OUT.toString() + ERR).contains("ERROR:"));
	}
}
