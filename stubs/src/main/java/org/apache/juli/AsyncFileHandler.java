// Stand-in for the host agent: Tomcat's AsyncFileHandler as the agent weaves it (with the FileHandlerMixin accessors).
// It appends each formatted record to <directory>/<prefix><yyyy-MM-dd><suffix>.
package org.apache.juli;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.mixins.fusionreactor.api.catalina.FileHandlerMixin;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class AsyncFileHandler extends Handler implements FileHandlerMixin.IFileHandler {
	private final String directory;
	private final String prefix;
	private final String suffix;

	public AsyncFileHandler(String directory, String prefix, String suffix) {
		this.directory = directory;
		this.prefix = prefix;
		this.suffix = suffix;
		setFormatter(new SimpleFormatter());
	}

	@Override
	public String $fr$getPrefix() {
		return prefix;
	}

	@Override
	public String $fr$getSuffix() {
		return suffix;
	}

	/**
	 * Writes synchronously on the calling thread, reopening the file for each record, unlike
	 * Tomcat, which queues records for a background writer thread.
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		File file = new File(directory, prefix + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + suffix);
		try (Writer writer = new FileWriter(file, true)) {
			writer.write(getFormatter().format(record));
		} catch (IOException e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
