package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.ServiceFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

/**
 * Registers class file transformers and delegates retransformation requests to the
 * available retransformation service.
 */
public class InterceptorRegistry2 {
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    public static final boolean retransformSupported = detectRetransformSupport();

    private static boolean detectRetransformSupport() {
        String biDir = com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension.getInstance()
                .getJavaAgentInstallDir();
        if (biDir != null) {
            JavaAgentManifest mf = JavaAgentManifest.parseManifest(biDir);
            return mf.isRetransformationSupported();
        }
        return false;
    }

    private ServiceFactory transfomer;
    private ConfigData dataSource;
    private Instrumentation instrumentation;
    private RetransformEngine sessionState;

    private static final String[] messages = { // 0
            decode(prepare("")),
            // 1
            decode(prepare("")),
            // 2
            decode(prepare("")),
            };

    public InterceptorRegistry2(InstrumentationContext __context, ConfigData __configuration,
            Instrumentation __instrumentation, InstrumentationService __service) {
        transfomer = (ServiceFactory) __context.get(((ServiceFactory.class)));
        if (transfomer != null) {
            transfomer.registerHandler(__service);
        }
        dataSource = __configuration;
        instrumentation = __instrumentation;
        sessionState = new RetransformEngine(__context, __service);
    }

    /**
     * Returns true if this service is active - could be dependent on settings, etc
     * 
     * @return isActive
     */
    public boolean isActive() {
        if (!retransformSupported) {
            // avoid enabling this
            return false;
        }
        if (transfomer != null) {
            return transfomer.isEnabled();
        } else if (sessionState != null) {
            return sessionState.isEnabled();
        }
        return false;

    }

    /**
     * Registers a transformer with the retransformation service when that is enabled in the
     * configuration, otherwise directly with the JVM instrumentation.
     * 
     * @param __transformer
     */
    public void register(ClassFileTransformer __transformer) {
        if (dataSource != null) {
            Map<?, ?> properties = dataSource.getProperties();
            String aliasVal = (String) properties.get(messages[0]);
            boolean isRetransform = StringConfigParser.parseBoolean(aliasVal, true);

            if (transfomer != null && isRetransform) {
                transfomer.addTransformer(__transformer);
                logger.info(messages[1]);
            } else {
                // add the transformer to the JVM class transformer registry
                instrumentation.addTransformer(__transformer);
            }
        }
    }

    /**
     * Schedules the given classes for retransformation.
     * 
     * @param __listener
     *            the originating interceptor that caused the retransformation
     * @param __targetClasses
     *            the classes to retransform
     * @return false if retransformation is not active or no retransformer is available
     * @throws InstrumentationException
     */
    public boolean retransformClasses(ClassListener __listener, Class<?>... __targetClasses) throws InstrumentationException {
        if (!isActive()) {
            logger.warn(messages[2]);
            return false;
        }
        if (transfomer != null) {
        	// delegate to the retransformer
            transfomer.retransformClasses(__listener, __targetClasses);
            return true;
        } else if (sessionState != null) {
        	// delegate to the retransformer
        	sessionState.retransformClasses(__listener, __targetClasses);
        	return true;
        }
        return false;
    }

    /**
     * Schedules the classes with the given names for retransformation.
     * 
     * @param __listener
     *            the originating interceptor that caused the retransformation
     * @param __targetClasses
     *            the names of the classes to retransform
     * @return false if retransformation is not active or no retransformer is available
     * @throws InstrumentationException
     */
    public boolean retransformNamedClasses(ClassListener __listener, String... __targetClasses) throws InstrumentationException {
        if (!isActive()) {
            logger.warn(messages[2]);
            return false;
        }
        if (transfomer != null) {
			// delegate to the retransformer
			transfomer.retransformNamedClasses(__listener, __targetClasses);
			return true;
		} else if (sessionState != null) {
			// delegate to the retransformer
			sessionState.retransformNamedClasses(__listener, __targetClasses);
			return true;
		}
        return false;
    }

    /**
     * Schedules the classes selected by the given rules for retransformation.
     * 
     * @param __listener
     *            the originating interceptor that caused the retransformation
     * @param filters
     *            rules selecting the classes
     * @param excludes
     *            rules excluding classes
     * @param matchNonStatic
     *            passed on to the retransformer
     * @return false if retransformation is not active or no retransformer is available
     * @throws InstrumentationException
     */
    public boolean retransformFiltered(ClassListener __listener, Set<InstrumentationRule> filters, Set<InstrumentationRule> excludes, boolean matchNonStatic)
            throws InstrumentationException {
        if (!isActive()) {
            logger.warn(messages[2]);
            return false;
        }
        if (transfomer != null) {
            // delegate to the retransformer
            transfomer.retransformFiltered(__listener, filters, excludes, matchNonStatic);
            return true;
        } else if (sessionState != null) {
            // delegate to the retransformer
            sessionState.retransformFiltered(__listener, filters, excludes, matchNonStatic);
            return true;
        }
        return false;
    }

    void setDataSource(ConfigData dataSource) {
        this.dataSource = dataSource;
    }

    // Decodes the masked string constants of this class.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
