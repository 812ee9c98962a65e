package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Set;

/**
 * Notified with the class names routed to a handler key.
 */
public interface ConfigurationHandler
{
    void onConfigurationChanged(String handlerKey, Set<String> classNames);
}
