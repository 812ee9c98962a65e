/*
 * Kernel service that publishes heap usage as an MBean and hands out the memory usage provider and
 * a loaded class counter. start registers the MBean only when JmxConfig is enabled, and stop and
 * hotDisable remove every bean registered through the support base. hotEnable and hotDisable
 * switch the JmxConfig flag before acting, so start sees the new state. Each heap reading through
 * PlatformMemoryUsage also copies the used and committed figures into JmxConfig.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigureException;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import org.apache.log4j.Logger;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * The JMX service the kernel starts: registers the agent's memory usage MBean on the platform MBean server,
 * gives the memory usage provider to the other services, and a count of loaded classes as its service object.
 */
public class PlatformJmxService extends JmxService {

    private static final Logger LOG = Logger.getLogger(PlatformJmxService.class.getName());

    private final PlatformMemoryUsage memoryUsageProvider = new PlatformMemoryUsage();
    /**
     * Reports the total number of classes loaded since the JVM started, with the long total
     * narrowed to int.
     */
    private final MetricCounter loadedClasses = new MetricCounter() {
        public int readCount() {
            return (int) ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
        }
    };

    public String getName() {
        return getClass().getName();
    }

    /** The service reads its settings from JmxConfig, not from its context or properties. */
    public void setServiceContext(ServiceContext serviceContext) {
    }

    public void setServiceContext(AgentContext agentContext) {
    }

    public void configure(ConfigData configData) throws ConfigureException {
    }

    public void start() throws ServiceStartException {
        // When JMX is disabled, start returns without registering anything and without throwing.
        if (!JmxConfig.getInstance().isEnabled()) {
            return;
        }
        try {
            // The StandardMBean exposes only the MemoryUsageProvider interface. registerMBean logs
            // its own failures, so this catch sees errors only from building the bean or the name.
            registerMBean(new StandardMBean(memoryUsageProvider, MemoryUsageProvider.class), getMemoryUsageName());
        } catch (Exception ex) {
            throw new ServiceStartException(getName(), ex);
        }
    }

    public void allServicesStarted() {
    }

    public void stop() throws ServiceStopException {
        try {
            // Failures while unregistering are wrapped in ServiceStopException; a failure partway
            // leaves the list uncleared.
            unregisterAll();
        } catch (Exception ex) {
            throw new ServiceStopException(getName(), ex);
        }
    }

    public void hotDisable() {
        // The flag is cleared before unregistering, so a later start stays inactive even if
        // unregistering fails; failures are only logged.
        JmxConfig.getInstance().setEnabled(false);
        try {
            unregisterAll();
        } catch (Exception ex) {
            LOG.warn(getName(), ex);
        }
    }

    public void hotEnable() {
        // The flag must be set before start, because start returns early while JMX is disabled.
        JmxConfig.getInstance().setEnabled(true);
        try {
            start();
        } catch (ServiceStartException ex) {
            LOG.warn(getName(), ex);
        }
    }

    public Object getServiceObject() {
        // The loaded class counter is what other services receive as this service's object.
        return loadedClasses;
    }

    public MemoryUsageProvider getMemoryUsageProvider() {
        return memoryUsageProvider;
    }

    public void registerMBean(Object bean, ObjectName objectName) {
        try {
            register(bean, objectName);
            LOG.info(objectName);
        } catch (Exception ex) {
            LOG.warn(objectName, ex);
        }
    }

    public JmxHandler getJmxHandler() {
        return null;
    }

    static ObjectName getMemoryUsageName() throws Exception {
        // Built from the package name, giving
        // com.fenvetra.ee.agent.appagent.services.jmxservice:type=MemoryUsage.
        return new ObjectName(PlatformJmxService.class.getPackage().getName() + ":type=MemoryUsage");
    }

    /**
     * Heap usage of this JVM; also keeps JmxConfig's used and total figures current.
     */
    static class PlatformMemoryUsage implements MemoryUsageProvider {

        public long getUsedMemory() {
            return getMemoryUsage().getUsed();
        }

        public long getFreeMemory() {
            MemoryUsage usage = getMemoryUsage();
            // Free memory is measured against the committed heap, not the maximum: with 512 MB
            // committed and 200 MB used, this returns 312 MB.
            return usage.getCommitted() - usage.getUsed();
        }

        public MemoryUsage getMemoryUsage() {
            MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Every read refreshes JmxConfig's used and total values, including reads made through
            // getUsedMemory and getFreeMemory.
            JmxConfig.getInstance().setUsed(usage.getUsed());
            JmxConfig.getInstance().setTotal(usage.getCommitted());
            return usage;
        }

        /** False when a non-heap pool (class metadata, code) is full. */
        public boolean isPermGenAvailableForRetransform() {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                MemoryUsage usage = pool.getUsage();
                // A pool with no defined maximum reports -1, and a pool that is no longer valid
                // has null usage; the checks skip both, so only a bounded non-heap pool at its
                // limit returns false.
                if (pool.getType() == MemoryType.NON_HEAP && usage != null && usage.getMax() >= 0
                        && usage.getUsed() >= usage.getMax()) {
                    return false;
                }
            }
            return true;
        }
    }
}
