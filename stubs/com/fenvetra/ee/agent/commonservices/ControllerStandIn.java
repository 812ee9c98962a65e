/*
 * STAND-IN for the controller the agent reports to (an outside server, not rebuilt here).
 * It takes the place of the agent's channel to that controller: events the agent sends are written to the
 * agent's log, and the channel answers as a controller would for an agent that is registered and enabled.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationChannelListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.config.ConfigurationEventListener;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.version.BuildVersion;
import org.apache.log4j.Logger;

public class ControllerStandIn implements CommonServiceContext, IConfigurationChannel {
    private static final Logger LOG = Logger.getLogger(ControllerStandIn.class.getName());

    private final String nodeName;
    private volatile String accountKey;

    public ControllerStandIn(String nodeName) {
        this.nodeName = nodeName;
    }

    public void sendEvent(AgentEventData event) {
        LOG.info("Event for the controller: type=" + event.getType() + " severity=" + event.getNotificationSeverity()
                + " time=" + event.getTimestamp() + " details=" + event.getEventDetails());
    }

    public AgentRuntime getConfigurationContext() { return null; }
    public void setAccountKey(String accountKey) { this.accountKey = accountKey; }
    public String getAccountKey() { return accountKey; }
    public boolean isStopReportingData() { return false; }
    public boolean isInitialized() { return true; }
    public boolean isInitializedAndAgentEnabled() { return true; }
    public String getControllerHost() { return null; }
    public int getControllerPort() { return 0; }
    public String getMachineID() { return null; }
    public String getNodeIDString() { return null; }
    public long getNodeID() { return 0; }
    public String getComponentIDString() { return null; }
    public long getComponentID() { return 0; }
    public String getApplicationID() { return null; }
    public String getVendorID() { return null; }
    public String getServerID() { return null; }
    public SkewHandler getSkewHandler() { return null; }
    public boolean isTestMode() { return false; }
    public void setServerVersion(String serverVersion) { }
    public boolean isAgentEnabled() { return true; }
    public boolean isRegistered() { return true; }
    public String getApplicationName() { return null; }
    public String getComponentName() { return null; }
    public String getComponentNodeName() { return nodeName; }
    public String getUniqueHostInformation() { return null; }
    public BuildVersion getControllerVersion() { return null; }
    public String getAccountKeyJava() { return accountKey; }
    public void addListener(String stringKey, ConfigDataChangeListener listener) { }
    public String getAccountGUID() { return null; }
    public String getControllerGUID() { return null; }
    public boolean isSelfService() { return false; }
    public boolean isComponentNameGenerated() { return false; }
    public void registerRegistrationCompleteListener(ConfigurationChannelListener listener) { }
    public void deregisterRegistrationCompleteListener(ConfigurationChannelListener listener) { }
    public void receivedContinuingTranFromSameComponent(String agentID) { }
    public boolean isSupportCrossAppCorrelation() { return false; }
    public int getFullConfigRequestsCount() { return 0; }
    public void addEventListener(ConfigurationEventListener eventListener) { }
}
