/*
 * Routes text written to the standard streams into FR logs. When an IStdRedirect is bound and the
 * component is active, the redirect gets this object as its callback plus the on/off switch, and
 * write forwards each chunk to the logger service under the stream's name. The switch starts from
 * the "logging.capture.std.streams" configuration value and is updated by "loggingEvent" events
 * that carry that key. The active flag gates write and handleEvent, so nothing is logged or
 * switched before activate finishes or after deactivate begins. bindStdRedirect checks the same
 * flag, so a redirect that arrives late still gets the switch and callback.
 */
package com.valbevan.fusionreactor.plugin.internal.extender;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.log.IStdRedirect;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This component manages the {@link IStdRedirect}, {@link IFusionLoggerService} in order to redirect the standard
 * streams to FR logs. It also provides a configuration extension to enable or disable redirection through notified
 * configuration events.
 * 
 */
@Component ( immediate = true , policy = ConfigurationPolicy.IGNORE )
public class StdRedirectExtender implements IStdRedirect.IStdRedirectCallback, EventHandler
{
	// Optional and dynamic, so it may be bound, replaced or cleared at any time on another thread;
	// volatile makes each read see the latest binding.
	@Reference ( cardinality = ReferenceCardinality.OPTIONAL_UNARY , policy = ReferencePolicy.DYNAMIC ) private volatile IStdRedirect stdRedirect;

	@Reference ( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IFusionLoggerService logService;

	@Reference ( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private IConfiguration config;

	// Capture switch; write checks it too, so logging stops even if the redirect keeps calling
	// back.
	private volatile boolean enabled = true;

	private volatile boolean active = false;

	private ServiceRegistration<?> registration;

	@Activate
	protected void activate( ComponentContext context )
	{
		enabled = config.getBooleanValueOrDefault( "logging.capture.std.streams", true );

		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The handler receives only events posted on the "loggingEvent" topic.
		props.put( EventConstants.EVENT_TOPIC, "loggingEvent" );

		props.put( "Service Name", getClass().getName() );

		// we must listen for the fr plugin configuration update
		registration = context.getBundleContext().registerService( EventHandler.class.getName(), this, props );

		// If no redirect is bound yet, the switch and callback are not pushed now; bindStdRedirect
		// applies them to a redirect bound later.
		if ( stdRedirect != null ) {
			stdRedirect.setEnabled( enabled );
			stdRedirect.setCallBack( this );
		}

		// Set last, so a write or event that arrives while setup is still running is dropped.
		active = true;
	}

	@Deactivate
	protected void deactivate( ComponentContext context )
	{
		// Cleared first, so writes and events that race with teardown are ignored.
		active = false;

		if ( stdRedirect != null ) {
			stdRedirect.setEnabled( false );
			stdRedirect.setCallBack( null );
		}

		registration.unregister();
	}

	/** {@inheritDoc} */
	@Override
	public void write( IStdRedirect.Stream stream, String str )
	{
		if ( !active ) {
			return;
		}

		final IFusionLoggerService log = logService;

		if ( log != null && enabled ) {
			// The stream's name is the FR log target the chunk is written to.
			log.log( stream.getName(), false, null, str, null );
		}
	}

	/** {@inheritDoc} */
	@Override
	public void handleEvent( Event event )
	{
		if ( !active ) {
			return;
		}

		// The property is a string: parseBoolean gives true only for a case-insensitive "true", so
		// "yes" or "1" turns capture off. A missing key leaves the switch unchanged.
		String str = (String) event.getProperty( "logging.capture.std.streams" );
		if ( str != null ) {
			enabled = Boolean.parseBoolean( str );

			if ( stdRedirect != null ) {
				stdRedirect.setEnabled( enabled );
			}
		}
	}

	@SuppressWarnings ( "unused" )
	protected void bindStdRedirect( IStdRedirect stdRedirect )
	{
		this.stdRedirect = stdRedirect;

		// Bound after activation: apply the switch and callback that activate would have set.
		if ( active ) {
			stdRedirect.setEnabled( enabled );
			stdRedirect.setCallBack( this );
		}
	}

	@SuppressWarnings ( "unused" )
	protected void unbindStdRedirect( IStdRedirect stdRedirect )
	{
		// Clears the field only if the departing redirect is the one held, so an unbind that
		// arrives after a replacement bind does not drop the new redirect.
		if ( this.stdRedirect == stdRedirect ) {
			this.stdRedirect = null;
		}
	}

	@SuppressWarnings ( "unused" )
	protected void bindLogService( IFusionLoggerService logService )
	{
		this.logService = logService;
	}

	@SuppressWarnings ( "unused" )
	protected void unbindLogService( IFusionLoggerService logService )
	{
		if ( this.logService == logService ) {
			this.logService = null;
		}
	}

	@SuppressWarnings ( "unused" )
	protected void bindConfig( IConfiguration config )
	{
		this.config = config;
	}

	@SuppressWarnings ( "unused" )
	protected void unbindConfig( IConfiguration config )
	{
		if ( this.config == config ) {
			this.config = null;
		}
	}
}
