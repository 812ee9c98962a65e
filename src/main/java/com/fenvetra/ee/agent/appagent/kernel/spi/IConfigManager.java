/*
 * Contract for the configuration service. Once initialize has received the LifeCycleManager, it
 * hands out the configuration channel, per-service configs and bootstrap info, and accepts several
 * kinds of change listener. Call shutdown to end it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

import java.io.File;
import java.util.Collection;

public interface IConfigManager
{

    public void initialize(LifeCycleManager  lifeCycleManager);

    public IConfigurationChannel getIConfigChannel ();

    public ServiceConfig getServiceConfig(String serviceName);

    public ServiceConfigInfo getServiceBootstapInfo();

    public void shutdown ();

    public void registerConfigDataChangeListener(String commaSeparatedFQcns, ConfigDataChangeListener dataChangeListener);

    /**
     * Three overloads take the property set names as a single string, an array or a collection;
     * the service names are always a single string.
     */
    public void registerConfigPropertyChangeListener(String serviceNames, String propertySetName, ServicePropertyListener servicePropListener);
    public void registerConfigPropertyChangeListener(String serviceNames, String[] propertySetName, ServicePropertyListener servicePropListener);
    public void registerConfigPropertyChangeListener(String serviceNames, Collection<String> propertySetName, ServicePropertyListener servicePropListener);

    public void registerAgentXMLConfigChangeListener(String serviceNames, ConfigurationListener configurationListener);

    public void registerConfigFileChange(String serviceName,
                                         MetricListener metricListener);

    /**
     * This overload takes only an untyped handler object, with no service name or property set.
     */
    public void registerConfigPropertyChangeListener(Object handler);

    public String getNodeProperty(String name);

    public File getAppAgentConfigFileToUse();

    public String getAgentRuntimeDir();
}
