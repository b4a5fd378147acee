/*
 * Checks that starting the plug-in activates each of its five SCR components, writes the first
 * level line and installs the static hooks, and that stopping the bundle clears those hooks again.
 * Host is a per-test @Rule, so each test gets a new framework, which the stop test needs.
 */
package com.valbevan.fusionreactor.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.management.fusionreactor.Management;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class StartIT {
	/**
	 * ACTIVE is the SCR ComponentConfigurationDTO value for an active configuration.
	 * componentStates reports 0 for a component that has no configuration.
	 */
	private static final int ACTIVE = 8;
	@Rule
	public final Host host = new Host();

	@Test
	public void startsEveryComponentAndInstallsTheHooks() throws Exception {
		Map<String, Integer> states = host.componentStates();
		assertEquals(5, states.size());
		for (Map.Entry<String, Integer> state : states.entrySet()) {
			assertEquals(state.getKey(), ACTIVE, (int) state.getValue());
		}
		assertTrue(host.text("reactor").contains("Setting log level INFO"));
		assertSame(host.logger, FusionLoggerServiceHook.getLogger());
		assertNotNull(Management.getLogger());
		assertNotNull(Management.getCatalinaClassLoaderLogManager());
	}

	@Test
	public void stoppingTheBundleRemovesTheHooks() throws Exception {
		host.plugin().stop();
		assertNull(FusionLoggerServiceHook.getLogger());
		assertNull(Management.getLogger());
		assertNull(Management.getCatalinaClassLoaderLogManager());
	}
}
