/*
 * Adapts the FR logger service to Management's IFRLog. install registers this object as
 * Management's logger and uninstall clears it. Each log call passes prefix, level, message and
 * throwable unchanged to the wrapped IFusionLoggerService.
 */
package com.valbevan.fusionreactor.plugin.internal.noscr;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.internal.extender.IManagementLog;

import java.management.fusionreactor.IFRLog;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

public class ManagementLogImpl implements IFRLog, IManagementLog {
    private final IFusionLoggerService actualLogger;

    public ManagementLogImpl(IFusionLoggerService actualLogger) {
        this.actualLogger = actualLogger;
    }

    @Override
    public void log(final String logPrefix, final Level level, final String message, final Throwable t)
    {
        actualLogger.log(logPrefix, level, message, t);
    }

    @Override
    public void install()
    {
        Management.setLogger(this);
    }

    @Override
    public void uninstall()
    {
        // Passing null detaches this object from Management.
        Management.setLogger(null);
    }
}
