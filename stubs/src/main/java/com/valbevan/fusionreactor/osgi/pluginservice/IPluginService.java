// Stand-in for the host agent: marks a bundle as a plug-in of the host.
package com.valbevan.fusionreactor.osgi.pluginservice;

public interface IPluginService {
}
