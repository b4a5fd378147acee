// Stand-in for the host agent: the log lookup service type the host calls; the logging plug-in implements it.
package com.valbevan.fusionreactor.capi.log;

import java.util.Collection;
import java.util.List;

public interface ILogLookupService {
	String getDefaultFrLogsFolder();

	boolean contains(String logPrefix);

	Collection<String> list();

	Collection<String> sortedList();

	String getNiceName(String logPrefix);

	List<String> listFullFilepathNames();
}
