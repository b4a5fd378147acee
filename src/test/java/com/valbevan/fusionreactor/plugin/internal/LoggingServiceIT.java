/*
 * Calls the logging service the way the host does, with loggers.new set so every log lives in the
 * timestamped area. Each test reads the files back to check the line formats, how levels and types
 * by name are chosen, tails, truncation, deletion, reopening, shutdown and the string helpers. It
 * also checks that loggable lines are forwarded to an observability API registered through
 * EventAdmin. All tests share one Host and one service.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/** The logging service as the host calls it, with the new loggers' layout. */
public class LoggingServiceIT {
	/**
	 * Expected texts are built with the platform line separator, which is the separator the
	 * service writes.
	 */
	private static final String LS = System.getProperty("line.separator");
	@ClassRule
	public static final Host host = new Host("loggers.new=true");
	private static IFusionLoggerService log;

	@BeforeClass
	public static void start() {
		log = host.logger;
	}

	@Test
	public void logWritesToTheNamedLogAsAsked() throws Exception {
		// When logDateTime is false and the level is null, the line is only the message: "no date"
		// plus a line separator.
		log.log("plain", false, null, "no date", null);
		log.log("dated", true, Level.WARNING, "warned", null);
		// A null log name sends the line to the reactor log.
		log.log((String) null, Level.INFO, "nameless");
		log.log("thrown", Level.SEVERE, "boom", new IllegalStateException("bad"));

		assertEquals("no date" + LS, host.text("plain"));
		assertTrue(host.text("dated").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING warned\\R"));
		assertTrue(host.text("reactor").contains("nameless"));
		String thrown = host.text("thrown");
		assertTrue(thrown.contains("SEVERE boom" + LS));
		// Each written stack-trace line carries the level too, as "SEVERE
		// java.lang.IllegalStateException: bad" followed by a tab-indented "at" frame.
		assertTrue(thrown.contains("SEVERE java.lang.IllegalStateException: bad" + LS + "\tat "));
	}

	@Test
	public void aThrowableAloneWritesItsStackTrace() throws Exception {
		log.log("alone", new IllegalStateException("only"));
		log.log(new IllegalStateException("to reactor"));
		log.log(Level.WARNING, new IllegalStateException("warned reactor"));

		assertTrue(host.text("alone").contains(" java.lang.IllegalStateException: only" + LS + "\tat "));
		assertTrue(host.text("reactor").contains("java.lang.IllegalStateException: to reactor"));
		assertTrue(host.text("reactor").contains("java.lang.IllegalStateException: warned reactor"));
	}

	@Test
	public void logFromSourceTakesTheTypeByName() throws Exception {
		// Type names are matched loosely: INFORMATION becomes INFO, warn becomes WARNING and ERROR
		// becomes SEVERE. A name the service does not know writes nothing.
		log.logFromSource("source", "INFORMATION", "informed", null);
		log.logFromSource("source", "warn", "warned", null);
		log.logFromSource("source", "ERROR", "failed", null);
		log.logFromSource("source", "bogus", "dropped", null);

		String text = host.text("source");
		assertTrue(text.contains("INFO informed" + LS));
		assertTrue(text.contains("WARNING warned" + LS));
		assertTrue(text.contains("SEVERE failed" + LS));
		assertFalse(text.contains("dropped"));
	}

	@Test
	public void levelsArePerLogAndDebugForcesFinest() throws Exception {
		// The default INFO level excludes FINE until setLevel lowers it for this one log. A FINE
		// line is then written with the label DEBUG.
		assertFalse(log.isLoggable("levels", Level.FINE));
		log.setLevel("levels", Level.FINE);
		assertTrue(log.isLoggable("levels", Level.FINE));
		log.log("levels", Level.FINE, "fine");
		assertTrue(host.text("levels").endsWith("DEBUG fine" + LS));

		// With the logging.level setting at DEBUG, FINEST stays loggable even after setLevel
		// raises the log to WARNING. The finally block restores INFO so later tests are
		// unaffected.
		host.config.set("logging.level", "DEBUG");
		try {
			log.setLevel("levels", Level.WARNING);
			assertTrue(log.isLoggable("levels", Level.FINEST));
		} finally {
			host.config.set("logging.level", "INFO");
		}
	}

	@Test
	public void tailShowsTheEndOfTheLog() throws Exception {
		StringBuffer tail = new StringBuffer();
		log.log("small", false, null, "<b>&\"", null);
		// Passing true escapes HTML: <b>&" comes out as &lt;b&gt;&amp;&quot;. A file smaller than
		// the tail also starts with the "Beginning Of File" marker.
		log.getLogTail("small", tail, true);
		assertEquals("--- Beginning Of File ---" + LS + "&lt;b&gt;&amp;&quot;" + LS, tail.toString());

		host.config.set("big.logfile.dumpsize", "1");
		for (int i = 0; i < 100; i++) {
			log.log("big", false, null, "line " + i + " of the big log", null);
		}
		tail = new StringBuffer();
		log.getLogTail("big", tail, false);
		assertTrue(tail.length() <= 1024);
		assertTrue(tail.toString().matches("(\\R(line \\d+ of the big log))+\\R"));
		assertTrue(tail.toString().endsWith("line 99 of the big log" + LS));

		tail = new StringBuffer();
		// A log that was never written reports "Logfile is empty." in place of any text.
		log.getLogTail("never", tail, false);
		assertTrue(tail.toString().contains("Logfile is empty."));
	}

	@Test
	public void truncateAndDeleteRemoveTheFile() throws Exception {
		log.log("cut", false, null, "before", null);
		File file = log.getLogfile("cut");
		// In the new layout the file is named cut.log, with no -0 suffix.
		assertEquals("cut.log", file.getName());
		assertTrue(file.exists());

		// Truncating removes the file itself. The next log call creates it again holding only
		// "after".
		log.truncateLogFile("cut");
		assertFalse(file.exists());
		log.log("cut", false, null, "after", null);
		assertEquals("after" + LS, Host.read(file));

		assertTrue(log.deleteLog("cut"));
		assertFalse(file.exists());
	}

	@Test
	public void newLoggersWriteIntoATimestampedAreaUntilShutdown() throws Exception {
		File area = log.getLogfile("reactor").getParentFile();
		assertEquals(host.logdir, area.getParentFile());
		assertTrue(area.getName().matches("\\d{14}"));
		assertTrue(new File(area, "logspan").exists());

		log.initLogging(true);
		assertEquals(area, log.getLogfile("reactor").getParentFile());
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
		// counts the occurrences: two, one from startup and one from this reopen.
		assertEquals(2, host.text("reactor").split("Setting log level INFO", -1).length - 1);

		// The lock file lives next to reactor.log while the log is open, and shutdown must remove
		// it.
		File lock = new File(area, "reactor.log.lck");
		assertTrue(lock.exists());
		log.shutdown();
		assertFalse(lock.exists());
	}

	@Test
	public void logLineHelpers() {
		// Worked cases: an inner quote is doubled and the result wrapped in quotes, inner spaces
		// become +, a leading space stays, and a null String or Integer gives "".
		assertEquals("\"he\"\"llo\"", log.toLogQuotedString("he\"llo"));
		assertEquals("\"\"", log.toLogQuotedString(""));
		assertEquals("a+b+c", log.toLogString("a b c"));
		assertEquals(" a", log.toLogString(" a"));
		assertEquals("\"\"", log.toLogString((String) null));
		assertEquals("5", log.toLogString(5));
		assertEquals("\"\"", log.toLogString((Integer) null));
		assertEquals("7", log.toLogString(7L));
	}

	@Test
	public void loggableMessagesAreForwardedToTheObservabilityApi() throws Exception {
		final List<Object[]> calls = new ArrayList<Object[]>();
		// The lambda records six of the nine submitLog arguments: file, name, message, level, app
		// and timestamp.
		ILogAPI api = (file, name, message, level, t, structured, app, timestamp, labels) -> calls
				.add(new Object[] { file, name, message, level, app, timestamp });
		// The API is handed over as an event property on the ILogAPI topic, not as a service.
		// sendEvent delivers synchronously, so it is in place before the next line runs.
		host.service(EventAdmin.class).sendEvent(new Event("com/valbevan/fusionreactor/plugin/observability/api/log/ILogAPI",
				Collections.singletonMap("observability.api.log.activation", api)));

		log.log("observed", true, Level.WARNING, "forwarded", null, "app", 42L);
		log.logFromSource("observed", "INFO", "from source", null, "other", 7L);
		// FINE is below the INFO level, so this line is neither written nor forwarded, which
		// leaves exactly two recorded calls.
		log.log("observed", Level.FINE, "too fine");

		String file = log.getLogfile("observed").getPath();
		assertEquals(2, calls.size());
		assertArrayEquals(new Object[] { file, "observed", "forwarded", Level.WARNING, "app", 42L }, calls.get(0));
		assertArrayEquals(new Object[] { file, "observed", "from source", Level.INFO, "other", 7L }, calls.get(1));
	}
}
