package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.IStdRedirect;

import hoststub.StdRedirect;

import java.management.fusionreactor.ICatalinaClassLoaderLogManager;
import java.management.fusionreactor.Management;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/** Std streams, the Management log and Tomcat juli captured into the logs. */
public class CaptureIT {
	/**
	 * ClassRule starts one framework for the whole class and stops it after the last test.
	 */
	@ClassRule
	public static final Host host = new Host();

	@Test
	public void stdStreamsLandInTheirLogsWhileCaptureIsOn() throws Exception {
		System.out.println("out line");
		System.err.println("err line");
		// The change goes through HostConfiguration.set, which forwards it to the plug-in's
		// settings watch, so the "hidden line" printed next must not reach the stdout log.
		host.config.set("logging.capture.std.streams", "false");
		System.out.println("hidden line");
		// Capture must resume once the setting is true again, so "back line" is expected in the
		// same stdout log.
		host.config.set("logging.capture.std.streams", "true");
		System.out.println("back line");

		String out = host.text("stdout");
		assertTrue(out.contains("out line"));
		assertTrue(out.contains("back line"));
		assertFalse(out.contains("hidden line"));
		assertTrue(host.text("stderr").contains("err line"));
	}

	@Test
	public void aRedirectBoundAfterStartCapturesToo() throws Exception {
		String extender = "com.valbevan.fusionreactor.plugin.internal.extender.StdRedirectExtender";
		// With the extender disabled, the FindHook from hide() keeps the existing IStdRedirect
		// services out of its lookups when it is enabled again, so it starts with no redirect
		// bound.
		host.enable(extender, false);
		ServiceRegistration<?> hook = host.hide(IStdRedirect.class);
		host.enable(extender, true);
		// Only after the hook is gone does the newly registered redirect become visible, so the
		// extender receives it as a binding that arrives after it has started.
		hook.unregister();
		StdRedirect late = new StdRedirect();
		ServiceRegistration<IStdRedirect> registration = host.context.registerService(IStdRedirect.class, late, null);
		System.out.println("late line");
		late.restore();
		registration.unregister();
		// Once the late redirect is unregistered, the extender is disabled and re-enabled.
		host.enable(extender, false);
		host.enable(extender, true);

		assertTrue(host.text("stdout").contains("late line"));
	}

	@Test
	public void managementLogLandsInTheNamedLog() throws Exception {
		// The first argument names the target log, so the warning and its stack trace are expected
		// in the "mgmt" log.
		Management.getLogger().log("mgmt", Level.WARNING, "from the host", new IllegalStateException("trouble"));

		String text = host.text("mgmt");
		assertTrue(text.contains(" WARNING from the host"));
		assertTrue(text.contains("java.lang.IllegalStateException: trouble"));
	}

	@Test
	public void juliRecordsLandInTheirLogWhileCaptureIsOn() throws Exception {
		Logger app = Logger.getLogger("org.test.app");
		// The test expects records under this handler, whose prefix is "catalina.", in the log
		// named juli-catalina.
		app.addHandler(host.tomcatHandler("catalina."));
		Logger web = Logger.getLogger("org.test.app.web");
		ICatalinaClassLoaderLogManager manager = Management.getCatalinaClassLoaderLogManager();
		// The logger is added twice, and app must still have exactly two handlers: the test's own
		// and one more. The second addLogger call therefore adds no second handler.
		manager.addLogger(web);
		manager.addLogger(web);
		assertEquals(2, app.getHandlers().length);

		web.info("juli record");
		host.config.set("logging.capture.tomcat", "false");
		web.info("uncaptured record");
		host.config.set("logging.capture.tomcat", "true");
		// resetLoggers is expected to take the added handler back off app, leaving only the test's
		// own.
		manager.resetLoggers(Logger.getLogger(""), Collections.singletonMap(app.getName(), app));
		assertEquals(1, app.getHandlers().length);

		String text = host.text("juli-catalina");
		assertTrue(text.contains("INFO: juli record"));
		assertFalse(text.contains("uncaptured"));
	}

	@Test
	public void juliLeavesOtherLoggersAlone() throws Exception {
		Logger alone = Logger.getLogger("org.test.alone");
		// With no handlers and no parent handlers, this logger is expected to get nothing from
		// addLogger.
		alone.setUseParentHandlers(false);
		// The test expects a logger under com.valbevan to keep only its own handler, even though
		// it has a Tomcat handler.
		Logger own = Logger.getLogger("com.valbevan.own");
		own.addHandler(host.tomcatHandler("own."));
		ICatalinaClassLoaderLogManager manager = Management.getCatalinaClassLoaderLogManager();
		manager.addLogger(alone);
		manager.addLogger(own);

		assertEquals(0, alone.getHandlers().length);
		assertEquals(1, own.getHandlers().length);
	}
}
