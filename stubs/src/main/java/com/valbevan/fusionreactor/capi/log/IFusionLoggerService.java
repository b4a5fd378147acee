// Stand-in for the host agent: the logging service type the host calls; the logging plug-in implements it.
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

public interface IFusionLoggerService {
	void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t);

	void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t, String appName, Long timestamp);

	void log(String logPrefix, Level level, String message, Throwable t);

	void log(Level level, String message, Throwable t);

	void log(String logPrefix, Level level, String message);

	void log(Level level, String message);

	void log(String logPrefix, String message);

	void log(String message);

	void log(String logPrefix, Throwable t);

	void log(Throwable t);

	void log(Level level, Throwable t);

	void setLevel(String logPrefix, Level level);

	boolean isLoggable(String prefix, Level level);

	Object getSystemMutex();

	void initLogging(boolean reopen);

	boolean useNewLoggers();

	void rotateLogPath();

	void truncateLogFile(String fileName);

	void shutdown();

	void getLogTail(String fileName, StringBuffer contents, boolean escapeHtml);

	boolean endsNumeric(File logPath);

	void logFromSource(String filename, String type, String text, String logSource);

	void logFromSource(String filename, String type, String text, String logSource, String appName, Long timestamp);

	File getLogfile(String key);

	boolean deleteLog(String key);

	String toLogQuotedString(String string);

	String toLogString(String string);

	String toLogString(Integer val);

	String toLogString(Long val);
}
