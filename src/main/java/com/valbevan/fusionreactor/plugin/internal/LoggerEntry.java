/*
 * Holds together one java.util.logging Logger, the FileHandler it writes through, and the file
 * name they use. The constructor passes the name through Paths.get, which normalises separators
 * and throws InvalidPathException for names the platform rejects. setFilename stores the string
 * just as given.
 */
package com.valbevan.fusionreactor.plugin.internal;

import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LoggerEntry {

	private FileHandler logFileHandler;
	private Logger logger;
	private String filename;

	public LoggerEntry(String filename, FileHandler logFileHandler, Logger logger)
	{
		this.logFileHandler = logFileHandler;
		this.logger = logger;
		this.filename = Paths.get(filename).toString();
	}

	public FileHandler getLogFileHandler()
	{
		return logFileHandler;
	}

	public void setLogFileHandler(FileHandler logFileHandler)
	{
		this.logFileHandler = logFileHandler;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}
