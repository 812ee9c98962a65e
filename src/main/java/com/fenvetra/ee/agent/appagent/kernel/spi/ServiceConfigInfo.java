/*
 * Read-only view of service configuration: it looks up a ServiceConfig by interface name and lists
 * service names and IDs as sets.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

import java.util.Set;

public interface ServiceConfigInfo {
    public ServiceConfig getServiceConfig(String fqcnInterface);
    public Set<String> getServiceNames();
    public Set<String> getServiceIds();
}
