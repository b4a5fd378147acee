// Stand-in for the host agent: the static hook through which host code reaches the logging service.
package com.valbevan.fusionreactor.capi.log;

public final class FusionLoggerServiceHook {
	private static volatile IFusionLoggerService logger;

	private FusionLoggerServiceHook() {
	}

	public static void setLogger(IFusionLoggerService logger) {
		FusionLoggerServiceHook.logger = logger;
	}

	public static IFusionLoggerService getLogger() {
		return logger;
	}
}
