package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigureException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ExtendedAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

import javax.management.ObjectName;

/**
 * Declares as abstract the service methods a concrete JMX service must supply. These cover naming,
 * context, configuration, start, an all-started callback, stop, hot disable and enable, and memory
 * usage. They also include registerMBean for placing an object under an ObjectName and
 * getJmxHandler for reaching the handler. Subclasses also inherit whatever JmxServiceSupport
 * provides.
 */
public abstract class JmxService extends JmxServiceSupport implements ExtendedAgentService {

    public abstract String getName();

    public abstract void setServiceContext(AgentContext agentContext);

    public abstract void configure(ConfigData configData) throws ConfigureException;

    public abstract void start() throws ServiceStartException;

    public abstract void allServicesStarted();

    public abstract void stop() throws ServiceStopException;

    public abstract void hotDisable();

    public abstract void hotEnable();

    public abstract MemoryUsageProvider getMemoryUsageProvider();

    public abstract void registerMBean(Object bean, ObjectName objectName);

    public abstract JmxHandler getJmxHandler();

}
