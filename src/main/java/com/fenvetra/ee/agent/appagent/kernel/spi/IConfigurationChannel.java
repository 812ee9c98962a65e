/*
 * Contract for the agent's link to its controller. It exposes the account, machine, node,
 * component and application identity, the controller's address and version, enable and
 * registration flags, a SkewHandler, and hooks for data-change, event and registration-complete
 * listeners.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.config.ConfigurationEventListener;
import com.fenvetra.ee.util.version.BuildVersion;

public interface IConfigurationChannel
{
    AgentRuntime getConfigurationContext();

    void setAccountKey(String accountKey);

    String getAccountKey();

    boolean isStopReportingData();

    boolean isInitialized();

    boolean isInitializedAndAgentEnabled();

    String getControllerHost();

    int getControllerPort();

    String getMachineID();

    /**
     * The node ID and the component ID are each offered both as a String and as a long.
     */
    String getNodeIDString();

    long getNodeID();

    String getComponentIDString();

    long getComponentID();

    String getApplicationID();

    String getVendorID();

    String getServerID();

    SkewHandler getSkewHandler();

    boolean isTestMode();

    void setServerVersion(String serverVersion);

    boolean isAgentEnabled();

    boolean isRegistered();

    String getApplicationName();

    String getComponentName();

    String getComponentNodeName();

    String getUniqueHostInformation();

    BuildVersion getControllerVersion();

    String getAccountKeyJava();

    void addListener(String stringKey, ConfigDataChangeListener factoryParent);

    String getAccountGUID();

    String getControllerGUID();

    boolean isSelfService();

    boolean isComponentNameGenerated();

    /**
     * Listeners registered here should be removed through the matching deregister method.
     */
    void registerRegistrationCompleteListener(ConfigurationChannelListener listener);
    void deregisterRegistrationCompleteListener(ConfigurationChannelListener listener);

    void receivedContinuingTranFromSameComponent(String agentID);

    boolean isSupportCrossAppCorrelation();

    int getFullConfigRequestsCount();

    public void addEventListener(ConfigurationEventListener eventListener);
}
