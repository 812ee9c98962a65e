package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * The JMX settings of the BCI engine: {@link JmxConfig} plus the most MBeans to report.
 */
public class MBeanInfoProvider extends JmxConfig {

    /**
     * DEFAULT_COUNT until set. Volatile, so a new value is seen by readers on other threads.
     */
    private volatile int maxCount = DEFAULT_COUNT;

    public static synchronized MBeanInfoProvider getInstance() {
        // Replaces an instance of the plain JmxConfig with this subclass. Settings held by the
        // replaced instance are not carried over.
        if (!(instance instanceof MBeanInfoProvider)) {
            instance = new MBeanInfoProvider();
        }
        return (MBeanInfoProvider) instance;
    }

    protected MBeanInfoProvider() {
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
}
