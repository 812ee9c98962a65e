/*
 * Starts a PlatformJmxService and checks that it registers a memory-usage MBean on the platform
 * server, that JmxConfig holds the provider's last reading, and that stop unregisters the MBean.
 * The second test checks that hotDisable unregisters the MBean, switches JmxConfig off, and stops
 * a later start from registering it. Its finally block calls hotEnable so that the shared
 * JmxConfig state does not leak into other tests.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformJmxServiceTest {

    @Test
    void memoryUsageIsReadThroughThePlatformServerUntilStop() throws Exception {
        PlatformJmxService service = new PlatformJmxService();
        service.start();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = PlatformJmxService.getMemoryUsageName();
        try {
            // The attribute is read as a Long, and a running JVM always has some heap in use.
            assertTrue((Long) server.getAttribute(name, "UsedMemory") > 0);
            // the provider keeps its last reading in JmxConfig (compared after reading: the heap changes between two)
            long used = service.getMemoryUsageProvider().getMemoryUsage().getUsed();
            assertEquals(used, JmxConfig.getInstance().getUsed());
        } finally {
            service.stop();
        }
        // This is checked after the finally block, so it runs once stop has finished.
        assertFalse(server.isRegistered(name));
    }

    @Test
    void hotDisableUnregistersAndTurnsJmxOff() throws Exception {
        PlatformJmxService service = new PlatformJmxService();
        service.start();
        service.hotDisable();
        try {
            assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(PlatformJmxService.getMemoryUsageName()));
            assertFalse(JmxConfig.getInstance().isEnabled());
            service.start();
            assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(PlatformJmxService.getMemoryUsageName()));
        } finally {
            // hotEnable comes before stop so that the enabled flag of the JmxConfig singleton is
            // restored for later tests.
            service.hotEnable();
            service.stop();
        }
    }
}
