package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorFilter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class TrackingMethodInterceptor extends AFastMethodInterceptor {
    private static final Logger LOGGER = Logger.getLogger(decodeString(toCharArrayDecoded("")));

    // Single-bit flag values.
    public static final byte FLAG_BIT1 = (byte) 0x1;
    public static final byte FLAG_BIT2 = (byte) 0x2;
    public static final byte FLAG_BIT4 = (byte) 0x4;
    public static final byte FLAG_BIT8 = (byte) 0x8;



    private static AgentKernel bootServiceProvider;


    /** The transaction monitor. */
    protected static volatile TransactionContext transactionMonitor;


    @Override
    public final Object onMethodBegin(Object invokedOn, String className, String methodName, Object[] params, int invocationID) {
        Object ret = null;
        try {
            ret = this.onMethodBeginTracked(invokedOn, className, methodName, params, invocationID);

        } catch (Throwable t) {
            LOGGER.error(strings[5] + this.getName(), t);
        } finally {
            ensureBootServiceProvider();
            if(bootServiceProvider != null)
                bootServiceProvider.registerHook(className, methodName,
                        invocationID, this.getClass());
        }
        return ret;
    }



    /**
     * Hook body run by onMethodBegin; anything it throws is logged there.
     *
     * @param invokedOn  The object that's being invoked on.
     * @param className  The name of the class declaring the hook point method
     * @param methodName The name of the hook point method
     * @param params     An array of parameters to the hook point method
     * @param index      The index passed to onMethodBegin
     */
    public abstract Object onMethodBeginTracked(Object invokedOn, String className, String
            methodName, Object[] params, int index);



    @Override
    public final void onMethodEnd(Object invokedOn, Object returned, String className, String
            methodName, Object[] params, Throwable exception, Object token, int index) {
        try {
            this.onMethodEndTracked(invokedOn, returned, className, methodName,
                    params, exception, token, index);
        } catch (Throwable t) {
            LOGGER.error(strings[6]
                    + this.getName(), t);
        } finally {
            ensureBootServiceProvider();
            if(bootServiceProvider != null)
                bootServiceProvider.registerHook(className, methodName,
                                                   index, this.getClass());
        }
    }



    /**
     * Hook body run by onMethodEnd; anything it throws is logged there.
     *
     * @param invokedOn  The object that's being invoked on.
     * @param returned   The returned value
     * @param className  The name of the class declaring the hook point method
     * @param methodName The name of the hook point method
     * @param params     An array of parameters to the hook point method
     * @param exception  The throwable passed to onMethodEnd
     * @param token      The token passed to onMethodEnd
     * @param index      The index passed to onMethodEnd
     */
    public abstract void onMethodEndTracked(Object invokedOn, Object returned, String className,
                                      String methodName, Object[] params, Throwable exception, Object token, int index);


    /**
     * @param transactionMonitor the transactionMonitor to set.
     */
    public static void setTransactionMonitor(TransactionContext transactionMonitor) {
        TrackingMethodInterceptor.transactionMonitor = transactionMonitor;
    }


    /**
     * Returns the transaction monitor, looking it up from the boot service provider if not yet set.
     *
     * @return the transaction monitor, or null if not available
     */
    protected static TransactionContext getTransactionMonitor() {
        if (transactionMonitor == null) {
            ensureBootServiceProvider();
            if(bootServiceProvider != null)
                transactionMonitor = bootServiceProvider.getTransactionContext();
        }
        return transactionMonitor;
    }


    // Logs at ERROR when the error filter accepts the throwable, otherwise at DEBUG when forced.
    protected void logTrackedError(Object target, String className, String methodName, Object[] params, boolean forceError, RequestScope transactionContext, String tracerName,
                                   Throwable throwable, Logger logger) {

        boolean acceptError = ErrorFilter.accept(throwable);

        if (acceptError || forceError) {
        getTransactionMonitor();
        RequestScope currentRequestScope = null;
        if(transactionMonitor != null) {
            currentRequestScope = transactionMonitor.getCurrentRequestScope();
        }

        String tracedMethodName = MethodExecutionEnvironment.toString(target, className, methodName, params);
        String output = strings[1] + tracerName + strings[2] + tracedMethodName + strings[3] + transactionContext + strings[0]
                        + (currentRequestScope != null ? currentRequestScope.toString() : strings[4]);
        logger.log(acceptError ? Level.ERROR : Level.DEBUG, output, throwable);
        }
    }


    private static AgentKernel ensureBootServiceProvider() {
        if(bootServiceProvider == null) {
            bootServiceProvider = JavaAgentBootExtension.getInstance().getBootServiceProvider();
        }
        return bootServiceProvider;
    }


    private static char[] toCharArrayDecoded(String encoded) {
        char[] data = encoded.toCharArray();

        if (data.length == 1) {
            data[0] ^= 3;
        }

        return data;
    }


    private static String decodeString(char[] encoded) {
        char[] decipher = encoded;
        for (int i = 0, c = decipher.length; i < c; i++) {
            decipher[i] ^= ((i % 5) == 0) ? 92
                            : (((i % 5) == 1) ? 45
                            : ((i % 5) == 2) ? 49
                            : ((i % 5) == 3) ? 8 : 3);
        }

        return new String(decipher).intern();
    }


    private static final String[] strings;
    static {
        strings = decode();
    }

    private static String[] decode() {
        String[] result = new String[]{decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded("")), decodeString(toCharArrayDecoded(""))};

        return result;
    }
}
