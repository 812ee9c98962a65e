/*
 * Tracks every ObjectName it registers on the platform MBean server so that unregisterAll can
 * remove them in one pass. Registering a name that is already taken replaces the existing bean
 * instead of failing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers MBeans on the platform MBean server and unregisters all of them again.
 */
public abstract class JmxServiceSupport {

    /**
     * A copy-on-write list lets unregisterAll iterate safely while another thread registers a
     * bean.
     */
    private final List<ObjectName> registered = new CopyOnWriteArrayList<ObjectName>();

    protected MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    protected void register(Object bean, ObjectName objectName) throws Exception {
        MBeanServer server = getMBeanServer();
        // Dropping an existing bean first avoids InstanceAlreadyExistsException, for example when
        // a service is started again.
        if (server.isRegistered(objectName)) {
            server.unregisterMBean(objectName);
        }
        server.registerMBean(bean, objectName);
        // The name is added only after registerMBean succeeds, so a failed registration is never
        // tracked. Registering the same name twice adds it twice.
        registered.add(objectName);
    }

    protected void unregisterAll() throws Exception {
        MBeanServer server = getMBeanServer();
        for (ObjectName objectName : registered) {
            // The check skips names that were already removed from the server by other code.
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
        }
        registered.clear();
    }
}
