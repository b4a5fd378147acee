/*
 * Attaches a forwarding handler to Tomcat JULI loggers so their records reach the FR logging
 * component. Once install hands this object to Management, addLogger receives loggers. It walks up
 * each logger's parent chain to the first logger that owns an org.apache.juli.AsyncFileHandler,
 * then adds a FusionLoggingServiceHandler there, named after the file handler's prefix and reusing
 * its formatter. resetLoggers strips those handlers again. Every handler reads the shallCapture
 * flag, set by "logging.capture.tomcat" events, on each publish, so capture can be switched
 * without re-attaching handlers.
 */
package com.valbevan.fusionreactor.plugin.internal.noscr;

import com.valbevan.fusionreactor.plugin.internal.LoggingServiceComponent;
import com.valbevan.fusionreactor.plugin.internal.extender.IJuliLoggerExtender;

import java.management.fusionreactor.ICatalinaClassLoaderLogManager;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.catalina.FileHandlerMixin;
import java.util.Date;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * This component implements an OSGi event handler and provides JUL loggers to FR, eliminating the need to create JUL
 * log handlers to capture logs.
 * <p>
 * This extender targets Tomcat instances only.
 * <p>
 * <b>NOTE: This class does not use SCR!!</b>
 */
public class JuliLoggerExtender implements IJuliLoggerExtender, ICatalinaClassLoaderLogManager
{
	private LoggingServiceComponent loggingServiceComponent;
	/**
	 * Volatile because publish reads it on logging threads while handleEvent writes it.
	 */
	private volatile boolean shallCapture;

	public JuliLoggerExtender( final LoggingServiceComponent loggingServiceComponent, final boolean shallCapture )
	{
		this.loggingServiceComponent = loggingServiceComponent;
		this.shallCapture = shallCapture;
	}

	@Override
	public void install()
	{
		Management.setCatalinaClassLoaderLogManager( this );
	}

	@Override
	public void uninstall()
	{
		Management.setCatalinaClassLoaderLogManager( null );
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void handleEvent( Event event )
	{
		String str = (String) event.getProperty( "logging.capture.tomcat" );
		if ( str != null ) {
			shallCapture = Boolean.parseBoolean( str );
		}
	}

	/**
	 * {@inheritDoc} To collect info about the loggers.
	 */
	public void addLogger( final Logger logger )
	{
		if ( logger.getName().startsWith( "com.valbevan" ) ) {
			return;
		}

		Logger root = logger;

		FileHandlerMixin.IFileHandler fileHandler = getLogFileHandler( root );
		// Climbs toward the root until a logger owns a JULI file handler. It gives up when a
		// logger does not pass records to its parent, because that parent's handlers would never
		// see them. For example, if logger "a.b" has no file handler and its parent "a" has one,
		// the forwarding handler goes on "a".
		while ( root != null && fileHandler == null ) {
			if ( !root.getUseParentHandlers() ) {
				return;
			}
			root = root.getParent();
			fileHandler = getLogFileHandler( root );
		}

		if ( root == null || fileHandler == null ) {
			return;
		}

		// Several child loggers can resolve to the same ancestor, so this prevents a second
		// forwarding handler that would log each record twice.
		for ( final Handler h : root.getHandlers() ) {
			if ( h instanceof FusionLoggingServiceHandler ) {
				return;
			}
		}

		final String target = getLogTargetName( fileHandler );

		final Formatter logFormatter = getLogFormatter( fileHandler );
		final FusionLoggingServiceHandler fusionLoggingServiceHandler =
				new FusionLoggingServiceHandler( loggingServiceComponent, target, logFormatter );
		root.addHandler( fusionLoggingServiceHandler );
	}

	private FileHandlerMixin.IFileHandler getLogFileHandler( Logger root )
	{
		if ( root == null ) {
			return null;
		}

		final Handler[] handlers = root.getHandlers();
		if ( handlers.length == 0 ) {
			return null;
		}

		for ( final Handler handler : handlers ) {
			// Matches the exact class name, so subclasses are not picked up; the mixin check makes
			// the cast below valid.
			if ( handler.getClass().getName().equals( "org.apache.juli.AsyncFileHandler" )
					&& handler instanceof FileHandlerMixin.IFileHandler ) {
				return (FileHandlerMixin.IFileHandler) handler;
			}
		}

		return null;
	}

	private String getLogTargetName( FileHandlerMixin.IFileHandler iFileHandler )
	{
		final String prefix = iFileHandler.$fr$getPrefix();
		iFileHandler.$fr$getSuffix();
		// A trailing dot is dropped: prefix "catalina." gives "catalina", which the handler turns
		// into target "juli-catalina".
		if ( prefix.endsWith( "." ) ) {
			return prefix.substring( 0, prefix.length() - 1 );
		} else {
			return prefix;
		}
	}

	private Formatter getLogFormatter( FileHandlerMixin.IFileHandler iFileHandler )
	{
		return ((Handler) iFileHandler).getFormatter();
	}

	/**
	 * {@inheritDoc} To remove all FR handlers
	 */
	public void resetLoggers( final Logger rootLogger, final Map<String, Logger> loggers )
	{
		// Removes forwarding handlers from each named logger, then from the root, which is passed
		// separately. Handlers of other kinds stay in place.
		for ( final Logger logger : loggers.values() ) {
			final Handler[] handlers = logger.getHandlers();
			for ( final Handler handler : handlers ) {
				if ( handler instanceof FusionLoggingServiceHandler ) {
					logger.removeHandler( handler );
				}
			}
		}

		final Handler[] handlers = rootLogger.getHandlers();
		for ( final Handler handler : handlers ) {
			if ( handler instanceof FusionLoggingServiceHandler )
				rootLogger.removeHandler( handler );
		}
	}

	public final class FusionLoggingServiceHandler extends Handler
	{
		private LoggingServiceComponent loggingServiceComponent;
		private String target;

		public FusionLoggingServiceHandler( LoggingServiceComponent loggingServiceComponent, final String target,
				final Formatter formatter )
		{
			this.loggingServiceComponent = loggingServiceComponent;
			this.target = "juli-" + target;
			// If the file handler has no formatter, the built-in imitation formatter is used
			// instead.
			setFormatter( formatter == null ? new JuliImitationFormatter()
					: formatter );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void publish( final LogRecord record )
		{
			if ( !shallCapture ) {
				return;
			}
			// trim removes leading and trailing whitespace, such as the line separator a formatter
			// appends.
			final String message = getFormatter().format( record ).trim();
			loggingServiceComponent.log( target, false, null, message, null );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void flush()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws SecurityException
		{
			loggingServiceComponent = null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isLoggable( final LogRecord record )
		{
			// Ignores this handler's level and filter, so every record the logger passes on is
			// forwarded unless shallCapture is off.
			return true;
		}

		private final class JuliImitationFormatter extends Formatter
		{
			private static final int BUF_SIZE = 512;

			// reusable buffer
			private final StringBuilder buf = new StringBuilder( BUF_SIZE );

			/**
			 * Synchronized because one buffer is reused across calls. The output looks like
			 * "<date> : INFO - logger.name  message", with the throwable's toString on a new line.
			 */
			@Override
			public synchronized String format( final LogRecord record )
			{

				buf.delete( 0, buf.length() );

				buf.append( new Date( record.getMillis() ) );
				buf.append( " : " );
				buf.append( record.getLevel() );
				buf.append( " - " );
				buf.append( record.getLoggerName() );
				buf.append( "  " );
				buf.append( formatMessage( record ) );

				Throwable t = record.getThrown();
				if ( t != null ) {
					buf.append( '\n' );
					buf.append( t );
				}

				return buf.toString();
			}
		}
	}
}
