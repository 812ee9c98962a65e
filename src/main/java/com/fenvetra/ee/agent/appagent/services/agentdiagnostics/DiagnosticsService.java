/*
 * Work is deferred from start, which does nothing, to allServicesStarted, so the manager and the
 * config loader exist only once every service has started. setServiceContext and configure only
 * record the context and the properties. Before allServicesStarted has run, stop finds no loader
 * and does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

import java.util.Collections;
import java.util.Map;

/**
 * Starts the agent diagnostics with the kernel: creates the {@link DiagnosticsManager} with the service's
 * properties once the services are started (it needs the BCI engine) and initializes it; then loads the
 * memory-tracking rules of the diagnostics config file ({@link DiagnosticsConfigLoader}).
 */
public class DiagnosticsService implements AgentService {
    /**
     * Set in setServiceContext; it must be set before allServicesStarted, which dereferences it.
     */
    private AgentContext context;
    /**
     * Stays an empty map unless configure receives non-null properties, so the manager is never
     * given a null map.
     */
    private Map<String, String> config = Collections.emptyMap();
    private DiagnosticsManager manager;
    private DiagnosticsConfigLoader configLoader;

    public String getName() {
        return getClass().getName();
    }

    public void setServiceContext(ServiceContext serviceContext) {
        // Accepts an AgentContext directly, or an InstrumentationServiceContext whose agent
        // context is used; any other context type fails with a ClassCastException.
        this.context = serviceContext instanceof AgentContext ? (AgentContext) serviceContext
                : ((InstrumentationServiceContext) serviceContext).getAgentContext();
    }

    public void configure(ConfigData configData) {
        if (configData != null && configData.getProperties() != null) {
            this.config = configData.getProperties();
        }
    }

    public void start() throws ServiceStartException {
    }

    public void allServicesStarted() {
        manager = new DiagnosticsManager(context, config);
        manager.initialize();
        // The instrumentation service is looked up only now, once every service has started.
        configLoader = new DiagnosticsConfigLoader((InstrumentationService) context.getService(InstrumentationService.class),
                (InstrumentationContext) context);
        // A failing config load is only logged as a warning, so the manager stays initialized and
        // the service is not stopped.
        try {
            configLoader.loadConfig();
        } catch (Exception e) {
            DiagnosticsConfigLoader.logger.warn(e.toString());
        }
    }

    public void stop() throws ServiceStopException {
        // Null when allServicesStarted never ran, and stop then has nothing to do.
        if (configLoader != null) {
            configLoader.stop();
        }
    }
}
