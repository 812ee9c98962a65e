/*
 * Reads an XML diagnostics config file and turns its entries into instrumentation. Class entries
 * become rules that route to the memory-tracking interceptor through a MatchRuleProcessor, and
 * package and method entries go straight to the engine's InstrumentationManager. A settings entry
 * sets the threshold, the log path and the polling timings. After parsing, loadConfig schedules a
 * repeating ConfigLoadTask that flushes the interceptor's data, and scheduleReload queues a single
 * ConfigReloadTask that reruns the whole load. The threshold, log path and reload flag are static,
 * so every instance shares them, and stop clears and commits the rules and cancels the polling
 * task.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRuleProcessor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchSet;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.string.StringConfigParser;
import com.fenvetra.ee.util.XmlUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DiagnosticsConfigLoader
{
    public static final Logger logger;

    /**
     * Name of the config file, joined onto the base directory in the constructor.
     */
    private static final String configFileName;
    /**
     * The MatchRuleProcessor that receives class rules; ConfigReloadTask reaches it through
     * getRuleProcessor.
     */
    private final MatchRuleProcessor instrumentationManager;
    /**
     * Set by scheduleReload and cleared only by stop, and shared by all loaders because it is
     * static.
     */
    private static boolean reloadScheduled = false;
    /**
     * Handle of the repeating ConfigLoadTask; it is null until loadConfig runs and again after
     * stop cancels it.
     */
    private ScheduledHandle scheduledHandle = null;


    private final InstrumentationService bciEngine;
    private static String logFilePath;
    /**
     * Starts at 0 and keeps its previous value when the config gives no parsable threshold.
     */
    private static int threshold = 0;
    private final String configFilePath;
    /**
     * Constants used as XML element, attribute and child names, log prefixes and path parts, built
     * once in the static initializer below.
     */
    private static final String[] STRINGS;

    static
    {
        // Each constant goes through prepare and then decode; the array size of 21 must cover the
        // highest index used, 20.
        String[] strings = new String[21];
        configFileName = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        STRINGS = strings;
        logger = Logger.getLogger(decode(prepare("")));
    }

    public DiagnosticsConfigLoader(InstrumentationService bciEngine, InstrumentationContext context)
    {
        this.bciEngine = bciEngine;
        this.instrumentationManager = new MatchRuleProcessor(logger, bciEngine, false);
        // The interceptor id is static, so each construction overwrites it, and ConfigLoadTask
        // looks up the interceptor bound by the latest constructed loader.
        MemoryTrackingInterceptor.INTERCEPTOR_ID = FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryTrackingInterceptor());
        // The default log path is the agent logs directory plus a fixed file name; a settings
        // entry in the config can replace it.
        DiagnosticsConfigLoader.logFilePath = context.getAgentConfig().getLogsDir() + File.separator + STRINGS[0];
        // The config path is the base directory, then a fixed subdirectory, then configFileName,
        // and it stays fixed for this instance.
        this.configFilePath = context.getBaseDir() + File.separator + STRINGS[1] + File.separator + configFileName;
    }

    public static String getLogFilePath()
    {
        return logFilePath;
    }

    public static int getThreshold()
    {
        return threshold;
    }
    
    /**
     * Parses the whole file on each call and tests each child element against each name
     * separately, so an element matching none is ignored. The match-type attribute must name a
     * StringMatchType constant, or valueOf throws IllegalArgumentException, and it throws
     * NullPointerException if the attribute is absent.
     */
    public void loadConfig() throws IOException, SAXException, ParserConfigurationException
    {

        // These defaults apply when there is no settings element or no matching child, and each
        // call starts again from 15 and 15.
        int pollingIntervalSeconds = 15;
        int initialDelaySeconds = 15;

        // The engine's transform state must be an InstrumentationManager, or the cast throws
        // ClassCastException.
        InstrumentationManager bciManager = (InstrumentationManager) bciEngine.getTransformState();

        // A missing or malformed file throws here, before anything is registered or scheduled.
        Document doc = XmlUtils.parseFile(new File(configFilePath));
        Element root = doc.getDocumentElement();
        for (Element e : XmlUtils.getChildElements(root)) {
            String name = XmlUtils.getNodeName(e);
            Map<String, String> attributes = XmlUtils.getAttributes(e);

            if (name.equals(STRINGS[13])) {
                StringMatch classMatch = new StringMatch(StringMatchType.valueOf(attributes.get(STRINGS[20])), attributes.get(STRINGS[10]));
                ClassRule classRule = new ClassRule(classMatch);
                // Narrows the class rule with an annotation filter that requires an exact match on
                // one fixed name.
                classRule.setAnnotationFilter(new StringMatchFilter(new StringMatch(StringMatchType.EQUALS, STRINGS[19]), false));
                InstrumentationRule ir = new InstrumentationRule(classRule, MemoryTrackingInterceptor.class);
                logger.info(STRINGS[12] + ir);
                // Class rules are registered with the rule processor, whose pending rules
                // ConfigReloadTask and stop later apply and commit; package and method entries
                // below go straight to the InstrumentationManager.
                instrumentationManager.reportAndRegister(ir);
            }
            if (name.equals(STRINGS[9])) {
                StringMatch packageMatch = new StringMatch(StringMatchType.valueOf(attributes.get(STRINGS[20])), attributes.get(STRINGS[10]));
                logger.info(STRINGS[5] + new StringMatchSet(packageMatch));
                bciManager.addHandler(new StringMatchSet(packageMatch));
            }
            if (name.equals(STRINGS[4])) {
                StringMatch methodNameMatch = new StringMatch(StringMatchType.valueOf(attributes.get(STRINGS[20])), attributes.get(STRINGS[10]));
                logger.info(STRINGS[6] + new StringMatchKey(methodNameMatch));
                bciManager.addRule(new StringMatchKey(methodNameMatch));
            }
            if (name.equals(STRINGS[16])) {
                // Each setting falls back to its current value; for example, with no interval
                // child, pollingIntervalSeconds stays 15.
                pollingIntervalSeconds = XmlUtils.getChildIntOrDefault(e, STRINGS[15], pollingIntervalSeconds);
                initialDelaySeconds = XmlUtils.getChildIntOrDefault(e, STRINGS[11], initialDelaySeconds);
                String newThreashold = XmlUtils.getChildText(e, STRINGS[14]);
                // A missing or unparsable threshold leaves the static threshold unchanged.
                threshold = StringConfigParser.parseIntOrDefault(newThreashold, threshold);
                String newlogFilePath = XmlUtils.getChildText(e, STRINGS[18]);
                // Only a log path child that is present replaces the static logFilePath, so a
                // reload never resets it to the default.
                if (newlogFilePath != null) {
                    logFilePath = newlogFilePath;
                }
                logger.info(STRINGS[8] + initialDelaySeconds);
                logger.info(STRINGS[7] + pollingIntervalSeconds);
                logger.info(STRINGS[17] + logFilePath);
            }
            
        }

        // Runs after the loop, so the last settings element wins. For example, a delay of 15 and
        // an interval of 30 flush at 15s, 45s, 75s and so on, and each call stores the handle of a
        // newly scheduled task.
        scheduledHandle = ConfigurationHolder.getScheduler().scheduleRepeating(new ConfigLoadTask(this), initialDelaySeconds, pollingIntervalSeconds, AgentTimeUnit.SECONDS);
    }
    
    public void scheduleReload()
    {
        File file = new File(configFilePath);
        // Returns without logging or scheduling when the config file does not exist.
        if (!file.exists()) {
            return;
        }
        
        logger.info(STRINGS[2] + configFilePath + "");
        // Allows one pending reload; further calls only log until stop clears the flag.
        if (!reloadScheduled) {
            reloadScheduled = true;
            // The reload runs once, 25 seconds later.
            ConfigurationHolder.getScheduler().scheduleOnce(new ConfigReloadTask(this), 25L, AgentTimeUnit.SECONDS);
        }
    }

    public void stop()
    {
        // The flag is reset first, so scheduleReload can queue again even if the rule calls below
        // throw.
        reloadScheduled = false;
        try {
            // Uses the same clear, apply and commit order as ConfigReloadTask but without
            // reloading, so no pending rules are left to commit.
            instrumentationManager.getPendingRules().clear();
            instrumentationManager.applyChanges();
            instrumentationManager.commit();
            // The null check skips cancelling on a repeat call or a call before loadConfig;
            // cancel(false) is passed the false flag.
            if (scheduledHandle != null) {
                scheduledHandle.cancel(false);
                scheduledHandle = null;
            }
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName() + STRINGS[3]);
        }
    }

    public static boolean isReloadScheduled() 
    {
        return reloadScheduled;
    }

    /**
     * A static package-level accessor that lets the tasks in this package reach the private
     * processor.
     */
    static MatchRuleProcessor getRuleProcessor(DiagnosticsConfigLoader loader)
    {
        return loader.instrumentationManager;
    }

    // First step of decoding the string constants: flips a single-character value
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A single character is XORed with 0x1d here and then again with the first key in
            // decode.
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // XORs each character with a five-value repeating key
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five positions: index 0 uses 58 and index 5 wraps back to 58,
            // while index 7 gives 7 % 5 = 2, so key 90.
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }
    
}
