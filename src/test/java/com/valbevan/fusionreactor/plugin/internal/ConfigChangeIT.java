/*
 * Checks how the logging service reacts to settings changed at runtime through
 * HostConfiguration.set, which forwards each change to the plug-in's watch. It covers turning the
 * level off and on, moving logdir, and switching between the flat layout (prefix-0.log files in
 * logdir) and the timestamped area. The class shares one Host, so a change made by one test, such
 * as a moved logdir, is still in place in the tests that follow.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/** Settings changes that the host sends on the plug-in's loggingEvent watch. */
public class ConfigChangeIT {
	@ClassRule
	public static final Host host = new Host();

	@Test
	public void levelOffStopsWritingAndInfoResumesIt() throws Exception {
		host.config.set("logging.level", "OFF");
		host.logger.log("switched", "while off");
		host.config.set("logging.level", "INFO");
		host.logger.log("switched", "back on");

		assertFalse(host.text("switched").contains("while off"));
		assertTrue(host.text("switched").contains("back on"));
	}

	@Test
	public void aNewLogdirReopensTheLogsThere() throws Exception {
		File moved = Files.createTempDirectory("moved").toFile();
		// DEBUG is set before the move so that the reactor log reopened in the new folder records
		// "Setting log level FINEST". Level INFO is set again after the move.
		host.config.set("logging.level", "DEBUG");
		host.config.set("logdir", moved.getPath());
		host.config.set("logging.level", "INFO");
		host.logger.log("moved", "after the move");

		assertTrue(Host.read(new File(moved, "moved-0.log")).contains("after the move"));
		assertTrue(Host.read(new File(moved, "reactor-0.log")).contains("Setting log level FINEST"));
	}

	@Test
	public void flippingLoggersNewSwitchesTheLayout() throws Exception {
		// logdir is read from the config rather than host.logdir, because another test in this
		// class may already have moved it.
		File logdir = new File(host.config.getStringValue("logdir"));
		host.config.set("loggers.new", "true");
		File area = host.logger.getLogfile("reactor").getParentFile();
		assertEquals(logdir, area.getParentFile());
		// The area is a 14-digit folder name directly under logdir, holding a logspan file.
		assertTrue(area.getName().matches("\\d{14}"));
		assertTrue(new File(area, "logspan").exists());
		assertTrue(host.text("reactor").contains("Setting log level INFO"));

		// Switching back must put reactor at logdir/reactor-0.log again and write new logs in the
		// flat layout.
		host.config.set("loggers.new", "false");
		assertEquals(new File(logdir, "reactor-0.log"), host.logger.getLogfile("reactor"));
		host.logger.log("legacy", "again");
		assertTrue(Host.read(new File(logdir, "legacy-0.log")).contains("again"));
	}
}
