/*
 * Publishes an immediately activated OSGi service that supplies a fixed list of logging-related
 * configuration keys to watch, along with the event topic string.
 */
package com.valbevan.fusionreactor.plugin.internal.osgi.events;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * IGNORE makes the component activate without reading configuration of its own, whether or not any
 * exists for it.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class LoggingConfigChangeEvent implements IConfigurationEvent {

    public static final String TOPIC = "loggingEvent";

    @Override
    public List<String> buildWatcherKeys() {
        // Each call builds a new list holding these six keys in this order, so a caller changing
        // one result does not affect later calls.
        final List<String> keys = new ArrayList<String>();
        keys.add("logdir");
        keys.add("loggers.new");
        keys.add("logging.level");
        keys.add("logging.capture.std.streams");
        keys.add("logging.capture.tomcat");
        keys.add("logging.capture.exceptions");
        return keys;
    }

    @Override
    public String getEventTopic() {
        return TOPIC;
    }

}
