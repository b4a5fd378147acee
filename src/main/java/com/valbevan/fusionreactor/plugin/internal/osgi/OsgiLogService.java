package com.valbevan.fusionreactor.plugin.internal.osgi;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;

import java.util.Date;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class OsgiLogService implements LogService
{
	// this is the actual implementation of the OSGi LogService
	private volatile IFusionLoggerService frLogger;

	private final Bundle usingBundle;
	private final String bundleSymbolicName;
	/**
	 * Set by the plugin tracker once the using bundle registers an IPluginService; it is never
	 * reset.
	 */
	private volatile boolean isPlugin = false;

	// Service trackers for the needed Log facilities. This is to ensure that
	// the log message is always sent to the correct service.
	@SuppressWarnings ( "rawtypes" ) private ServiceTracker frLoggerServiceTracker;
	@SuppressWarnings ( "rawtypes" ) private ServiceTracker frPluginServiceTracker;

	/**
	 * Instantiate a new Logger. We 'know' which Bundle we are talking to when instantiating it in the
	 * {@link LogServiceFactory}
	 *
	 * @param usingBundle
	 *            The bundle that should be used for logging applications with this logger
	 * @throws IllegalArgumentException
	 *             If usingBundle is null
	 */
	public OsgiLogService( Bundle usingBundle )
	{
		// ensure that we aren't being sent null
		if ( usingBundle == null ) {
			throw new IllegalArgumentException( "usingBundle cannot be null" );
		}
		this.usingBundle = usingBundle;
		this.bundleSymbolicName = usingBundle.getSymbolicName();
		// open the service trackers as we need them to point to the correct
		// FusionLoggingService
		openServiceTrackers();
	}

	public void shutdown()
	{
		// close the service trackers as we no longer need them
		closeServiceTrackers();
	}

	// This is used by a bundle when it wants to log
	@Override
	public void log( int level, String message )
	{
		log( null, level, message, null );
	}

	// This is used by a bundle when it wants to log
	@Override
	public void log( int level, String message, Throwable exception )
	{
		log( null, level, message, exception );
	}

	// This is used by a bundle when it wants to log
	@Override
	public void log( ServiceReference sr, int level, String message )
	{
		log( sr, level, message, null );
	}

	// This is used by a bundle when it wants to log
	@Override
	public void log( ServiceReference sr, int level, String message, Throwable exception )
	{
		// if this bundle isn't active, the logging service is
		// disabled for this bundle.
		if ( usingBundle.getState() != Bundle.ACTIVE ) {
			return;
		}

		final String output;
		if ( sr != null ) {
			// if there was a service reference then put the details into the
			// message
			output = "(" + sr + ") " + message;
		} else {
			output = message;
		}

		// Local copy since the tracker callbacks may set the field to null at any time.
		final IFusionLoggerService logger = frLogger;
		if ( logger != null ) {
			// log this using the FusionLoggingService
			if ( isPlugin ) {
				// Plugin bundles get their own "plugin-<symbolic name>" log; all other bundles
				// share the "osgi" log tagged with their name.
				logger.log( "plugin-" + bundleSymbolicName, osgiLevelToJuliLevel( level ), output, exception );
			} else {
				logger.log( "osgi", osgiLevelToJuliLevel( level ), "[" + bundleSymbolicName + "] " + output, exception );
			}
		} else {

			// there isn't a FusionLoggingService, so lets see if there is a
			// ILog service
			ServiceReference logSR = usingBundle.getBundleContext().getServiceReference( ILog.class.getName() );
			if ( logSR != null ) {
				// we have a ILog service so lets use it...
				ILog frameworkLog = (ILog) usingBundle.getBundleContext().getService( logSR );
				if ( frameworkLog != null ) {
					frameworkLog.log( osgiLevelToJuliLevel( level ), bundleSymbolicName + ": " + output, exception );
					usingBundle.getBundleContext().ungetService( logSR );
					// we are done... so lets leave the method.
					return;
				}
			}

			// there wasn't a FusionLoggingService or a Framework Log, so print
			// to std out so we at least get something
			System.out.println( osgiLevelToString( level ) + " FusionReactor " + bundleSymbolicName + " : " + new Date()
					+ " : " + output );
			if ( exception != null ) {
				exception.printStackTrace( System.out );
			}
		}
	}

	/**
	 * Method to convert from level values from LogService to {@link Level}
	 *
	 * @param osgiLevel
	 *            Level value to convert
	 * @return corresponding {@link Level} value to osgiLevel
	 */
	private static Level osgiLevelToJuliLevel( int osgiLevel )
	{
		switch ( osgiLevel ) {
			case LogService.LOG_ERROR:
				return Level.SEVERE;
			case LogService.LOG_WARNING:
				return Level.WARNING;
			case LogService.LOG_INFO:
				return Level.INFO;
			case LogService.LOG_DEBUG:
				// LOG_DEBUG maps to FINEST; unknown levels are treated as INFO.
				return Level.FINEST;
			default:
				return Level.INFO;
		}
	}

	/**
	 * Method to convert a log level to a human readable level for std output
	 *
	 * @param osgiLevel
	 *            The log level to convert
	 * @return The String representation of osgiLevel
	 */
	private static String osgiLevelToString( int osgiLevel )
	{
		// Names match the Level names from osgiLevelToJuliLevel so console output reads like the
		// logged output.
		switch ( osgiLevel ) {
			case LogService.LOG_ERROR:
				return "SEVERE";
			case LogService.LOG_WARNING:
				return "WARNING";
			case LogService.LOG_INFO:
				return "INFO";
			case LogService.LOG_DEBUG:
				return "FINEST";
			default:
				return "INFO";
		}
	}

	/**
	 * Open the service trackers for the different logging services
	 */
	@SuppressWarnings ( { "rawtypes", "unchecked" } ) private void openServiceTrackers()
	{
		if ( frLoggerServiceTracker == null ) {
			// create a tracker to monitor if a FusionLoggingService becomes
			// available.
			frLoggerServiceTracker = new ServiceTracker( usingBundle.getBundleContext(),
					IFusionLoggerService.class.getName(), new ServiceTrackerCustomizer()
			{
				@Override
				public void removedService( ServiceReference reference, Object service )
				{
					// the FusionLoggingService was removed, so set the logger
					// to null so standard output is used, and release it while the
					// using bundle runs (once it stops, the framework releases it)
					frLogger = null;
					if ( usingBundle.getBundleContext() != null ) {
						usingBundle.getBundleContext().ungetService( reference );
					}
				}

				@Override
				public void modifiedService( ServiceReference reference, Object service )
				{
					// the FusionLoggingService was modified, so set the logger
					// to the modifies reference.
					frLogger = (IFusionLoggerService) service;
				}

				@Override
				public Object addingService( ServiceReference reference )
				{
					// we have a new FusionLoggingService, so set this to be the
					// active logger for OSGi logging.
					frLogger = (IFusionLoggerService) usingBundle.getBundleContext().getService( reference );
					return frLogger;
				}
			} );

			frLoggerServiceTracker.open();
		}

		if ( frPluginServiceTracker == null ) {
			// create a service tracker for the IPluginService. This is used to
			// help determine where to log messges from all these OSGi bundles.
			// If the service is from a FR plugin then we want to direct the
			// logging messages to the Plugin log.
			frPluginServiceTracker = new ServiceTracker( usingBundle.getBundleContext(),
					IPluginService.class.getName(), new ServiceTrackerCustomizer()
			{
				@Override
				public void removedService( ServiceReference reference, Object service )
				{
					// Releases the service got in addingService while the using bundle
					// runs (once it stops, the framework releases it)
					if ( usingBundle.getBundleContext() != null ) {
						usingBundle.getBundleContext().ungetService( reference );
					}
				}

				@Override
				public void modifiedService( ServiceReference reference, Object service )
				{
					// Not used for this Tracker
				}

				@Override
				public Object addingService( ServiceReference reference )
				{
					// Only an IPluginService registered by the using bundle marks it as a plugin;
					// others are tracked without effect.
					if ( reference.getBundle() == usingBundle ) {
						// the instance of this OsgiLogService is being used by
						// a plugin so {@link #log} will direct messages to the
						// plugin log instead of the osgi log
						isPlugin = true;
					}
					return usingBundle.getBundleContext().getService( reference );
				}
			} );
			frPluginServiceTracker.open();
		}
	}

	/**
	 * Close all the service trackers
	 */
	private void closeServiceTrackers()
	{
		// Close all the service trackers and null the reference to allow
		// garbage cleanup.
		if ( frLoggerServiceTracker != null ) {
			frLoggerServiceTracker.close();
			frLoggerServiceTracker = null;
		}

		if ( frPluginServiceTracker != null ) {
			frPluginServiceTracker.close();
			frPluginServiceTracker = null;
		}
	}
}
