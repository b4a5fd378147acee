/*
 * Formats each logging record as one line: an optional timestamp using the shared FDF pattern, an
 * optional level name, the localized message, then the platform line separator. Each instance
 * reuses one buffer, so format is synchronized.
 */
package com.valbevan.fusionreactor.plugin.internal;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogFormatter extends Formatter {

    static final int BUF_SIZE = 512;
    // FDF gets a hardcoded format - overridable using a system property.
    public static final FastDateFormat FDF = FastDateFormat
            .getInstance(System.getProperty("fusionreactor.logfile.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS").replaceAll("^[\"']|[\"']$", "")
                    .trim());
    static final String LS = System.getProperty("line.separator");

    private final StringBuffer buf = new StringBuffer(BUF_SIZE);
    /**
     * Defaults print the level but no timestamp; the constructors override these.
     */
    private boolean showDateTime = false;
    private boolean showLevel = true;

    public LogFormatter() {
    }

    public LogFormatter(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public LogFormatter(boolean showDateTime, boolean showLevel) {
        this.showDateTime = showDateTime;
        this.showLevel = showLevel;
    }

    @Override
    public synchronized String format(LogRecord record) {
        // Empty the shared buffer so the previous record's text is not carried into this one.
        buf.delete(0, buf.length());

        if (showDateTime) {
            buf.append(FDF.format(new Date(record.getMillis())));
            buf.append(" ");
        }

        if (showLevel) {
            buf.append(getLevelName(record.getLevel()) + " ");
        }

        buf.append(formatMessage(record));
        buf.append(LS);
        return buf.toString();
    }

    private String getLevelName(Level level) {
        // FINE, FINER and FINEST all print as DEBUG; every other level keeps its own name, for
        // example WARNING.
        if (level == Level.FINEST || level == Level.FINER || level == Level.FINE) {
            return "DEBUG";
        } else {
            return level.getName();
        }
    }

}
