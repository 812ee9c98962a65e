/*
 * Checked exception that counts itself as a failed retransform request when it is constructed. It
 * finds the instrumentation service by name through JavaAgentBootExtension once and keeps it in a
 * static field. log formats a message through JmxConfig, writes it as a warning and sends it as a
 * JMX notification. Any failure on that path is logged as an error rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import org.apache.log4j.Logger;

/// An exception class thrown by BCIEngine<br/>
/// Example case for thrown exceptions is failed retransform request
public class InstrumentationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Filled lazily by getRetransformService. While the lookup keeps returning null, each new
     * exception repeats it.
     */
    private static com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService retransformService = null;

    private static final String[] messages = new String[]{decode(""), decode("")};

    ///An accessor for retransformation service
    private static InstrumentationService getRetransformService() {
        if (retransformService == null)
            retransformService = (InstrumentationService) JavaAgentBootExtension.getInstance().getServiceForName(messages[0]);
        return retransformService;
    }

    public InstrumentationException(String message) {
        super(message);
        // The return value is ignored because the getter already assigns the static field tested
        // below.
        if (retransformService == null)
            getRetransformService();
        // The counter goes up only when both the service and its statistics exist; otherwise
        // construction still succeeds without counting.
        if (retransformService != null) {
            AgentStatistics stats = retransformService.getStatistics();
            if (stats != null)
                stats.incrementFailedRetransformRequest(1);
        }
    }

    public void log(Logger log, String messageToBeLogged) {
        try {
            JmxConfig config_ = JmxConfig.getInstance();
            String jmxmessage = config_.formatMessage(messageToBeLogged);
            if (log != null)
                log.warn(jmxmessage);
            // The notification is sent even when log is null; only the warning depends on a
            // logger.
            config_.sendNotification(jmxmessage);
        } catch (Throwable e) {
            if (log != null)
                log.error(messages[1] + e.toString(), e);
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by index mod 5, and the result is
     * interned.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int index = 0; length > index; ++index) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 93;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        return (new String(chars)).intern();
    }
}
