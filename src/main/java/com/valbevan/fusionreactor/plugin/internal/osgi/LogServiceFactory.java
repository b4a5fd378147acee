package com.valbevan.fusionreactor.plugin.internal.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class LogServiceFactory implements ServiceFactory
{
	// this is the factory for the OSGi LogService (only! NOT the
	// ExtendedLogService)
	public Object getService( Bundle bundle, ServiceRegistration registration )
	{
		return new OsgiLogService( bundle );
	}

	public void ungetService( Bundle bundle, ServiceRegistration registration, Object service )
	{
		((OsgiLogService) service).shutdown();
	}

}
