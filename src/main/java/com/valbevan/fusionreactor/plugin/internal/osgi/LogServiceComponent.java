/*
 * Publishes the OSGi LogService through a LogServiceFactory, so each bundle that gets the service
 * receives its own OsgiLogService. activate registers the factory and deactivate unregisters it.
 */
package com.valbevan.fusionreactor.plugin.internal.osgi;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component ( immediate = true , policy = ConfigurationPolicy.IGNORE )
public class LogServiceComponent
{
	protected ComponentContext context;

	private LogServiceFactory lsf;
	private ServiceRegistration srLogService;

	protected void activate( ComponentContext context )
	{
		this.context = context;
		this.lsf = new LogServiceFactory();
		// The factory is registered rather than a single instance, so the framework asks it for a
		// separate object per requesting bundle.
		srLogService = this.context.getBundleContext().registerService( LogService.class.getName(), this.lsf, null );
	}

	protected void deactivate( ComponentContext context )
	{
		try {
			if ( srLogService != null ) {
				srLogService.unregister();
			}
		} catch ( IllegalStateException e ) {
			// if we get here then the service has already been stopped.... we
			// can ignore this....
		}
		lsf = null;
	}
}
