/*
 * Checks which logs the lookup service finds in logpath, the paths of their files, and how it
 * turns log names into display names. The test creates empty files in the shared log folder and
 * compares each listing against them. It also points logpath at a folder that does not exist,
 * where every listing must be empty.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.ILogLookupService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Which logs exist in logpath and their display names. */
public class LogLookupIT {
	@ClassRule
	public static final Host host = new Host();
	private static ILogLookupService lookup;

	@BeforeClass
	public static void start() {
		lookup = host.service(ILogLookupService.class);
	}

	@Test
	public void listsOneNamePerLogInLogpath() throws Exception {
		// The files are a second numbered reactor file next to the reactor-0.log the plug-in
		// writes, a plain .log file, a .txt file, a catalina log and a fr_thread_log log. Of
		// these, only reactor, listed once, and app are expected as names.
		for (String name : new String[] { "reactor-1.log", "app.log", "notes.txt", "org.apache.catalina-0.log",
				"fr_thread_log.log" }) {
			assertTrue(new File(host.logdir, name).createNewFile());
		}

		List<String> sorted = new ArrayList<String>(lookup.sortedList());
		List<String> listed = new ArrayList<String>(lookup.list());
		Collections.sort(listed);
		// sortedList must hold the same names as list, in sorted order.
		assertEquals(listed, sorted);
		assertEquals(1, Collections.frequency(sorted, "reactor"));
		assertTrue(sorted.contains("app"));
		assertFalse(sorted.contains("notes"));
		assertFalse(sorted.contains("org.apache.catalina"));
		assertFalse(sorted.contains("fr_thread_log"));
		assertTrue(lookup.contains("app"));
		assertFalse(lookup.contains("notes"));

		List<String> paths = lookup.listFullFilepathNames();
		// Both numbered reactor files appear among the full paths, while the catalina and
		// fr_thread_log files are left out.
		assertTrue(paths.contains(new File(host.logdir, "reactor-0.log").getAbsolutePath()));
		assertTrue(paths.contains(new File(host.logdir, "reactor-1.log").getAbsolutePath()));
		assertFalse(paths.contains(new File(host.logdir, "fr_thread_log.log").getAbsolutePath()));
		assertFalse(paths.contains(new File(host.logdir, "org.apache.catalina-0.log").getAbsolutePath()));
	}

	@Test
	public void logpathThatIsNoFolderListsNothing() {
		assertEquals(host.logdir.getPath(), lookup.getDefaultFrLogsFolder());
		// logpath becomes logdir/missing, a folder that does not exist. The finally block restores
		// "" so that logpath is logdir again for the other tests.
		host.config.setTimeStamp("missing");
		try {
			assertTrue(lookup.list().isEmpty());
			assertTrue(lookup.listFullFilepathNames().isEmpty());
		} finally {
			host.config.setTimeStamp("");
		}
	}

	@Test
	public void niceNames() {
		// Worked names: stdout becomes "Standard Out Log", memory- and gc- prefixes expand, and a
		// plugin- prefix is dropped with underscores turned into capitalized words. A plugin- name
		// containing dots comes back as the bare name without " Log".
		assertEquals("Standard Out Log", lookup.getNiceName("stdout"));
		assertEquals("Eden Space Log", lookup.getNiceName("memory-Eden-Space"));
		assertEquals("Garbage Collection G1 Young Log", lookup.getNiceName("gc-G1-Young"));
		assertEquals("My Thing Log", lookup.getNiceName("plugin-my_thing"));
		assertEquals("Tomcat JULI Log", lookup.getNiceName("tomcat-juli"));
		assertEquals("Probe Log", lookup.getNiceName("fr-probe"));
		assertEquals("org.apache.catalina", lookup.getNiceName("plugin-org.apache.catalina"));
	}
}
