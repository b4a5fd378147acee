// Stand-in for the host agent: a plug-in's watch on settings: the host sends each change of a watched key to the topic.
package com.valbevan.fusionreactor.config.events;

import java.util.List;

public interface IConfigurationEvent {
	List<String> buildWatcherKeys();

	String getEventTopic();
}
