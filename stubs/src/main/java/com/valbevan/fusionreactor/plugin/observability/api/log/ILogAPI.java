// Stand-in for the host agent: the observability log API that receives forwarded log lines.
package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.Map;
import java.util.logging.Level;

public interface ILogAPI {
	void submitLog(String logFile, String logName, String message, Level level, Throwable throwable, boolean structured,
			String appName, Long timestamp, Map<String, String> labels);
}
