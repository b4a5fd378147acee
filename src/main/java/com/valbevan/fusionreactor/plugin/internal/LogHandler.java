package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/** The <code>LogHandler</code> handles all logging. Internally each logger
 * identified by a <code>filename</code> is kept in a hash map. */
public class LogHandler implements EventHandler {
    /**
     * Kept in the same order as UN_ESCAPED_HTML; "&" must be replaced first so the "&" inside
     * "&lt;" and the others is not escaped again.
     */
    private static final String[] ESCAPED_HTML = new String[] { "&amp;", "&lt;", "&quot;", "&gt;" };
    private static final String[] UN_ESCAPED_HTML = new String[] { "&", "<", "\"", ">" };
    private static final Object LOG_HANDLER_MUTEX = new Object();
    private static final String LOGGING_LEVEL = "logging.level";
    private static final String LOG_SUFFIX = "-0.log";
    private static final String LINE_SEPARATOR = "line.separator";
    private final boolean DEBUG_LOGGING = Boolean.getBoolean("fr.debug.logging") || Boolean.getBoolean("_FR_DEBUG");
    private static Map<String, LoggerEntry> loggers;
    private IConfiguration configuration;
    private ILogAPI logsAPI;
    private boolean currentUseNewLoggers;
    private boolean enabled;
    private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    // Replaces chars in string using the 'search' list for chars to replace
    // and the 'replace' list of what to replace it with. Used to e.g. escape
    // HTML.
    private static String replace(String[] search, String[] replace, String value) {
        String ret = value;
        for (int i = 0; i < search.length; i++) {
            // replaceAll treats search entries as regular expressions; the entries used here
            // contain no regex metacharacters.
            ret = ret.replaceAll(search[i], replace[i]);
        }
        return ret;
    }

    public LogHandler(IConfiguration configuration) {
        this.configuration = configuration;
        this.enabled = !configuration.getStringValue(LOGGING_LEVEL).equals("OFF");
        this.currentUseNewLoggers = configuration.getBooleanValue("loggers.new");
        initLogging(false); // Don't re-open log files when re-configuring.
    }

    @Override
    public void handleEvent(Event event) {
        Object api = event.getProperty("observability.api.log.activation");
        if (api instanceof ILogAPI) {
            setLogsAPI((ILogAPI) api);
            return;
        }

        // Set the enabled flag.
        this.enabled = !configuration.getStringValue(LOGGING_LEVEL).equals("OFF");

        // Loggers are rebuilt only when the logger style flips or the event carries a new log
        // directory.
        if (currentUseNewLoggers != configuration.getBooleanValue("loggers.new") || event.getProperty("logdir") != null) {
            initLogging(false);
        }

        // Log the config when set to FINEST, leaving out the secret.
        if (isLoggable("reactor", Level.FINEST)) {
            Properties config = configuration.getAsProperties();
            Object[] keys = config.keySet().toArray();
            String key;
            for (Object o : keys) {
                key = (String) o;
                if (!key.equalsIgnoreCase("secret")) {
                    log("reactor", Level.FINEST, "    " + key + " = " + config.getProperty(key));
                }
            }
        }
        // Updated after the comparison above so the next event compares against this
        // configuration.
        currentUseNewLoggers = configuration.getBooleanValue("loggers.new");
    }

    private LoggerEntry configureOneLogger(Logger logger, FileHandler loggerHandler, String prefix, String logLevel, boolean showLevel,
            boolean showDateTime) {
        return configureOneLogger(logger, loggerHandler, prefix, logLevel, showLevel, showDateTime, null);

    }

    public boolean useNewLoggers() {
        return configuration.getBooleanValue("loggers.new");
    }

    // Creates (or reuses) the logger for the given prefix, attaches a file
    // handler to it and registers it in the loggers map.
    private LoggerEntry configureOneLogger(Logger logger, FileHandler loggerHandler, String prefix, String logLevel, boolean showLevel,
            boolean showDateTime, String logSource) {
        String keyString;
        // "frapi" entries read their size and count settings under the prefix rather than under
        // the source name.
        if (logSource != null && logSource.equals("frapi")) {
            keyString = prefix;
        } else {
            keyString = (logSource == null) ? prefix : logSource;
        }

        // The configured size is in kilobytes; e.g. 2000 becomes 2,048,000 bytes per file.
        int size = configuration.getIntValue(keyString + ".logfile.size", configuration.getIntValue("logfile.size")) * 1024;
        int count = configuration.getIntValue(keyString + ".logfile.count", configuration.getIntValue("logfile.count"));
        if (logger == null) {
            logger = Logger.getLogger("com.valbevan.fusionreactor.logging." + prefix);
        }
        String logfile;
        if (useNewLoggers()) {
            logfile = getLogfile(prefix, ".log");
        } else {
            // "%g" is the FileHandler generation number, so rotated files are named prefix-0.log,
            // prefix-1.log and so on.
            logfile = getLogfile(prefix, "-%g.log");
        }
        // An unrecognised logLevel string leaves the logger OFF.
        Level level = Level.OFF;

        if (logLevel == null) {
            boolean activeFlag = configuration.getBooleanValue(prefix + ".logfile.active",
                    configuration.getBooleanValue("logfile.active"));
            level = activeFlag ? Level.INFO : Level.OFF;
        } else if (logLevel.equalsIgnoreCase("DEBUG")) {
            level = Level.FINEST;
        } else if (logLevel.equalsIgnoreCase("INFO")) {
            level = Level.INFO;
        } else if (logLevel.equalsIgnoreCase("ALL")) {
            level = Level.ALL;
        }

        synchronized (LOG_HANDLER_MUTEX) {
            try {
                if (loggerHandler == null) {
                    if (useNewLoggers()) {
                        loggerHandler = new FileHandler(logfile, true);
                    } else {
                        loggerHandler = new FileHandler(logfile, size, count, true);
                    }
                    loggerHandler.setFormatter(new LogFormatter(showDateTime, showLevel));
                    logger.addHandler(loggerHandler);

                    // Don't use the parents handlers (we have done this to stop
                    // the parent global handlers logging to the default console)
                    logger.setUseParentHandlers(false);
                } else {
                    // Only a null handler gets a new file handler; a passed-in handler is not
                    // attached to the logger here, though the logger level and map entry are still
                    // set.
                    System.err.println("LogHandler is null?");
                }
                logger.setLevel(level);

                LoggerEntry loggerEntry = new LoggerEntry(logfile, loggerHandler, logger);
                // Replaces any existing entry for this prefix without closing it; callers close
                // the old handler first where needed.
                loggers.put(prefix, loggerEntry);
                return loggerEntry;
            } catch (SecurityException | IOException ex) {
                ex.printStackTrace();
                // A null return tells callers to drop the message.
                return null;
            }
        }
    }

    /** Writes log using filename as key and first looks to find filename in the
     * hashmap. If not found the logger structure is created on the fly. */
    public void log(String filename, String text) {
        log(filename, null, text);
    }

    // Combined method to support both types and levels - can NEVER log FINEST
    // and LEVEL must be used for this
    public void log(String filename, String type, String text, String logSource, String appName, Long timestamp) {
        // A type that matches none of the names below is silently dropped.
        if (type == null) {
            log(filename, (Level) null, text, logSource, appName, timestamp);
        } else if (type.equalsIgnoreCase("INFORMATION") || type.equalsIgnoreCase("INFO")) {
            log(filename, Level.INFO, text, logSource, appName, timestamp);
        } else if (type.equalsIgnoreCase("WARNING") || type.equalsIgnoreCase("WARN")) {
            log(filename, Level.WARNING, text, logSource, appName, timestamp);
        } else if (type.equalsIgnoreCase("ERROR") || type.equalsIgnoreCase("SEVERE")) {
            log(filename, Level.SEVERE, text, logSource, appName, timestamp);
        }
    }

    /** Removes the file handler from the logger, closes it and clears the
     * entry. */
    public void closeLogfile(LoggerEntry logEntry) {
        if (logEntry == null) {
            return;
        }
        Logger logger = logEntry.getLogger();
        FileHandler handler = logEntry.getLogFileHandler();
        // Entries whose handler is already null are left untouched, so calling this twice does no
        // harm.
        if (handler != null) {
            logger.removeHandler(handler);
            handler.close();
            logEntry.setLogFileHandler(null);
            logEntry.setLogger(null);
            logEntry.setFilename(null);
        }
    }

    public void initLogging(boolean reopenLogFiles) {
        synchronized (LOG_HANDLER_MUTEX) {

            // Check that the Log Path exists.
            File logarea = new File(configuration.getStringValue("logpath"));
            // Reopening keeps the current timestamp so the same log directory is reused.
            if (!reopenLogFiles) {
                // Reset the timestamp used for the log area
                if (!useNewLoggers()) {
                    // Legacy loggers use no timestamp; new loggers get a fresh yyyyMMddHHmmss one,
                    // which changes the resolved logpath, so it is read again.
                    configuration.setTimeStamp("");
                    logarea = new File(configuration.getStringValue("logpath"));
                } else {
                    configuration.setTimeStamp(sdf.format(new Date()));
                    logarea = new File(configuration.getStringValue("logpath"));
                }
            }

            if (!logarea.exists()) {
                logarea.mkdirs();
            }

            Map<String, LoggerEntry> oldLoggers = loggers;
            if (oldLoggers != null) {
                // Close old logfiles.
                for (Map.Entry<String, LoggerEntry> mapEntry : oldLoggers.entrySet()) {
                    LoggerEntry logEntry = mapEntry.getValue();
                    closeLogfile(logEntry);
                }
                oldLoggers.clear();
            }

            // Old entries were closed above; logging below creates new entries on demand.
            loggers = new HashMap<>();

            // --------- the reactor.log
            if (DEBUG_LOGGING || configuration.getStringValue(LOGGING_LEVEL).equals("DEBUG")) {
                // This first log call lazily creates the reactor logger so setLevel has an entry
                // to change.
                log("reactor", "Setting log level FINEST");
                setLevel("reactor", Level.FINEST);
            } else {
                log("reactor", "Setting log level INFO");
                setLevel("reactor", Level.INFO);
            }

            if (useNewLoggers()) {
                // Create the "logspan" file as long as the legacy loggers are not being used
                createSpanFile(logarea);
            }
        }
    }

    private void createSpanFile(File folder) {
        if (!folder.exists() || !folder.isDirectory()) {
            System.err.println("FusionReactor - LogHandler:  Couldn't write spanfile because log area isn't valid: " + folder.getAbsolutePath());
            return;
        }

        File spanfile = new File(folder, "logspan");
        // An existing span file is never overwritten, so it keeps the time of the first start in
        // this log area.
        if (spanfile.exists()) {
            System.err.println("FusionReactor - LogHandler:  Couldn't write spanfile because it already exists: " + spanfile.getAbsolutePath());
            return;
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(spanfile))) {
            writer.write(System.currentTimeMillis() + " " + ISO8601FORMAT.format(new Date()));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private String getLogfile(String name, String sfx) {
        String logfile = configuration.getStringValue(name);
        // A configuration value under the logger name overrides the default file name, but the
        // file is always placed in logpath.
        if (logfile == null) {
            return configuration.getStringValue("logpath") + "/" + name + sfx;
        } else {
            return configuration.getStringValue("logpath") + "/" + logfile;
        }
    }

    public void getLogtail(String key, StringBuffer response, boolean escapeHtml) {
        // Legacy loggers read generation 0, the file FileHandler is currently writing.
        String logfile = useNewLoggers() ? getLogfile(key, ".log") : getLogfile(key, LOG_SUFFIX);
        String bofMarker = "--- Beginning Of File ---";
        int dumpsize;
        if (key.startsWith("reactor")) {
            dumpsize = configuration.getIntValue("logfile.dumpsize") * 1024;
        } else {
            dumpsize = configuration.getIntValue(key + ".logfile.dumpsize", configuration.getIntValue("logfile.dumpsize")) * 1024;
        }

        if (dumpsize <= 0) {
            // Settings are in kilobytes; zero or negative means unbounded, so the dump is capped
            // at 128 KB.
            dumpsize = 128 * 1024; // If the current value is negative
            // (unbounded) then limit
            // the dump to 128Kb.
        }

        // Do the log dump.
        try {
            byte[] buffer = new byte[4096];
            RandomAccessFile raFile = new RandomAccessFile(logfile, "r");
            // e.g. a 300 KB file with a 128 KB dumpsize starts reading 172 KB in.
            long seekPos = raFile.length() - dumpsize;
            if (seekPos < 0) {
                seekPos = 0;
                // Write a "BOF" marker string if the whole log is dumped.
                response.append(bofMarker);
                response.append(System.getProperty(LINE_SEPARATOR));
            }

            raFile.seek(seekPos);
            int c;
            while ((c = raFile.read(buffer)) > 0) {
                // Bytes are decoded with the platform charset per 4 KB chunk, so a multibyte
                // character can split across chunks.
                String content = new String(buffer, 0, c);
                response.append(escapeHtml ? htmlEscape(content) : content);
            }
            raFile.close();

            // If we've not started from the beginning of the file, remove the first partial line.
            if (seekPos != 0) {
                // But if there is any span info on the first line, get rid of it
                String markerString = "<pre><span class='trace'>";
                int searchFrom = response.indexOf(markerString);
                if (searchFrom != -1) {
                    searchFrom += markerString.length();
                    if (searchFrom <= response.length()) {
                        int firstNL = response.substring(searchFrom).indexOf('\n');
                        if (firstNL != -1) {
                            response = response.delete(searchFrom, searchFrom + firstNL + 1);
                        }
                    }
                } else {
                    // Deletes up to but not including the newline, so the response starts with
                    // that newline; a dump with no newline is kept whole.
                    int firstNL = response.indexOf("\n");
                    if (firstNL != -1) {
                        response = response.delete(0, firstNL);
                    }
                }
            }

        } catch (FileNotFoundException fnfEx) {
            response.append(System.getProperty(LINE_SEPARATOR));
            response.append("<i>" + "<span class='log-empty'>" + "Logfile is empty." + "</span></i>");
        } catch (IOException ioEx) {
            response.append(System.getProperty(LINE_SEPARATOR));
            response.append("IOException occurred while trying to dump the log: ");
            response.append(ioEx.getMessage());
        } catch (Exception ex) {
            response.append(System.getProperty(LINE_SEPARATOR));
            response.append(ex.getMessage());
            response.append(System.getProperty(LINE_SEPARATOR));
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            response.append(sw.getBuffer());
        }
    }

    private String htmlEscape(String html) {
        if (html == null) {
            return null;
        }
        return replace(UN_ESCAPED_HTML, ESCAPED_HTML, html);
    }

    public void truncateLogfile(String key) {
        if (key == null) {
            return;
        }
        synchronized (LOG_HANDLER_MUTEX) {
            LoggerEntry loggerEntry = loggers.get(key);
            if (loggerEntry != null) {
                FileHandler logFileHandler = loggerEntry.getLogFileHandler();
                if (logFileHandler != null) {
                    // Closed here as well as in closeLogfile so the file can be deleted while no
                    // handler holds it.
                    logFileHandler.close();
                }
                closeLogfile(loggers.get(key));
                loggers.remove(key);
            }
            File logFile = useNewLoggers() ? new File(getLogfile(key, ".log")) : new File(getLogfile(key, LOG_SUFFIX));
            // Deletes the file after its handler is closed; a later log call creates a fresh one.
            logFile.delete();
        }
    }

    public void setLevel(String key, Level level) {
        synchronized (LOG_HANDLER_MUTEX) {
            LoggerEntry loggerEntry = loggers.get(key);
            if (loggerEntry != null) {
                loggerEntry.getLogger().setLevel(level);
            }
        }
    }

    /** Writes log using filename as key and first looks to find filename in the
     * hashmap. If not found the logger structure is created on the fly and then
     * filename is used for lookup again in the hashmap. */
    public void log(String filename, Level level, String text) {
        log(filename, level, text, null, null, null);
    }

    // Combines logging to log file and log API
    public void log(String filename, Level level, String text, String logSource, String appName, Long timestamp) {
        if (!enabled) {
            return;
        }

        try {
            if (filename == null || text == null) {
                return;
            }

            LoggerEntry loggerEntry;
            synchronized (LOG_HANDLER_MUTEX) {

                // Is the Logger available in the lookup table?
                loggerEntry = loggers.get(filename);

                // The LogManager holds loggers weakly, so a logger may have been dropped although
                // it is still in the map; it is registered again.
                if (loggerEntry != null) { // ...but is it still in the LogManager?
                    if (LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." + filename) == null) {
                        LogManager.getLogManager().addLogger(loggerEntry.getLogger());
                    }
                }

                // Rebuilds the logger when it is missing or has lost its file handler.
                if (loggerEntry == null || LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." + filename) == null
                        || LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." + filename).getHandlers() == null
                        || LogManager.getLogManager().getLogger("com.valbevan.fusionreactor.logging." + filename).getHandlers().length == 0) {

                    // In case a logger has been removed from the logger manager and
                    // its log handler has been removed.. close the old file handler
                    if (loggerEntry != null && loggerEntry.getLogFileHandler() != null) {
                        loggerEntry.getLogFileHandler().close();
                    }

                    // The missing logger has been caught and brought back alive the line below shows you what's going on.
                    loggerEntry = configureOneLogger(null, null, filename, "INFO", level != null, true, logSource);

                    if (loggerEntry == null) {
                        return;
                    }

                    // The global DEBUG setting overrides the INFO level given at creation.
                    String logLevel = configuration.getStringValue(LOGGING_LEVEL, "INFO");
                    if (logLevel.equals("DEBUG")) {
                        loggerEntry.getLogger().setLevel(Level.FINEST);
                    }
                }
            }

            // A null level means INFO for both the file and the log API.
            level = level == null ? Level.INFO : level;
            loggerEntry.getLogger().log(level, text);

            // The log API only receives messages that pass the file logger's level, keeping both
            // outputs consistent.
            if (loggerEntry.getLogger().isLoggable(level)) {
                ILogAPI logsAPI = this.logsAPI;
                if (logsAPI != null) {
                    logsAPI.submitLog(loggerEntry.getFilename(), filename, text, level, null, false, appName, timestamp, null);
                }
            }
        } catch (Exception e) {
            // Ensures nothing in here will break FR
            System.err.println(e);
        }
    }

    // Combines logging to log file and log API
    public void log(String filename, Level level, String text, Throwable throwable) {
        log(filename, true, level, text, throwable);
    }

    // Combines logging to log file and log API
    public void log(String filename, boolean showDateTime, Level level, String text, Throwable throwable) {
        log(filename, showDateTime, level, text, throwable, null, null);
    }

    // Combines logging to log file and log API
    public void log(String filename, boolean showDateTime, Level level, String text, Throwable throwable, String appName, Long timestamp) {
        try {
            if (!enabled) {
                return;
            }

            if (filename == null || (text == null && throwable == null)) {
                return;
            }

            LoggerEntry loggerEntry;
            synchronized (LOG_HANDLER_MUTEX) {
                loggerEntry = loggers.get(filename);
                // Unlike the other log method, this path does not recover a logger dropped from
                // the LogManager.
                if (loggerEntry == null) {
                    // The missing logger has been caught and brought back
                    // alive the line below shows you what's going on.
                    loggerEntry = configureOneLogger(null, null, filename,
                            configuration.getStringValue(LOGGING_LEVEL).equals("DEBUG") || DEBUG_LOGGING ? "DEBUG" : "INFO", level != null,
                            showDateTime);
                    if (loggerEntry == null) {
                        return;
                    }
                }
            }
            level = level == null ? Level.INFO : level;
            if (text != null) {
                loggerEntry.getLogger().log(level, text, throwable);
            }
            // The stack trace is also written as its own message.
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                loggerEntry.getLogger().log(level, sw.toString(), throwable);
            }

            if (loggerEntry.getLogger().isLoggable(level)) {
                ILogAPI logsAPI = this.logsAPI;
                if (logsAPI != null) {
                    logsAPI.submitLog(loggerEntry.getFilename(), filename, text, level, throwable, false, appName, timestamp, null);
                }
            }
        } catch (Exception e) {
            // Ensures nothing in here will break FR
            System.err.println(e);
        }
    }

    public Object getMutex() {
        return LOG_HANDLER_MUTEX;
    }

    public boolean isLoggable(String filename, Level level) {
        if (filename == null || level == null) {
            return false;
        }
        synchronized (LOG_HANDLER_MUTEX) {
            LoggerEntry loggerEntry = loggers.get(filename);
            if (loggerEntry == null) {
                // Asking about a name with no logger creates its log file, so this check has side
                // effects.
                loggerEntry = configureOneLogger(null, null, filename, "INFO", level != null, true);
                if (loggerEntry == null) {
                    return false;
                }
                String logLevel = configuration.getStringValue(LOGGING_LEVEL, "INFO");
                if (logLevel.equals("DEBUG")) {
                    loggerEntry.getLogger().setLevel(Level.FINEST);
                }
            }

            return loggerEntry.getLogger().isLoggable(level);
        }
    }

    public boolean endsNumeric(File file) {
        // Matches only names made up entirely of digits, including an empty name.
        return file.getName().matches("[0-9]*");
    }

    public File getLogfile(String key) {
        synchronized (LOG_HANDLER_MUTEX) {
            String logfile = useNewLoggers() ? getLogfile(key, ".log") : getLogfile(key, LOG_SUFFIX);
            return new File(logfile);
        }
    }

    public boolean deleteLog(String key) {
        truncateLogfile(key);
        // Returns true only when the file is gone after truncation.
        return !getLogfile(key).exists();
    }

    /**
     * Closes this handler's files, then every handler of every logger in the JVM's LogManager.
     */
    public void shutdown() {
        synchronized (LOG_HANDLER_MUTEX) {
            for (LoggerEntry le : loggers.values()) {
                // Assumes each entry still has its file handler; entries closed by closeLogfile are
                // removed from the map.
                le.getLogFileHandler().close();
                if (le.getLogger().getHandlers() != null) {
                    for (int j = 0; j < le.getLogger().getHandlers().length; j++) {
                        le.getLogger().getHandlers()[j].flush();
                        le.getLogger().getHandlers()[j].close();
                    }
                }
            }
            loggers.clear();
        }

        Enumeration<String> e = LogManager.getLogManager().getLoggerNames();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            Logger l = LogManager.getLogManager().getLogger(name);
            if (l != null && l.getHandlers() != null) {
                for (int j = 0; j < l.getHandlers().length; j++) {
                    l.getHandlers()[j].flush();
                    l.getHandlers()[j].close();
                }
            }
        }
    }

    public void setLogsAPI(ILogAPI logsAPI) {
        this.logsAPI = logsAPI;
    }
}
