/*
 * Keeps, per key, a set of string values (routes) in memory, stores them in an XML file and
 * forwards values to ConfigurationHandlers registered by key. initialize must come first, because
 * getConfigFile reads the InstrumentationContext it stores. It loads the file, passes each key's
 * parsed value set to that key's handler if one is registered, and seeds the route map. A handler
 * registered later receives only notifyHandler calls. save writes the whole map back, one element
 * per key, with its values joined into a single attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.WrappedUtilException;
import com.fenvetra.ee.util.string.StringConfigParser;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.XmlWriter;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TransactionConfigStore
{

    public void initialize(final InstrumentationContext instrumentationContext)
    {
        boolean stop = AgentFlags.checkStop;
        context = instrumentationContext;
        try
        {
            Iterator iterator = readRoutes().entrySet().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                String s = (String)entry.getKey();
                // The stored value string is split into a set, and the handler sees it before the
                // route is stored.
                Set set = StringConfigParser.toSet((String)entry.getValue());
                ConfigurationHandler configurationHandler = getHandler(s);
                if(configurationHandler != null)
                    configurationHandler.onConfigurationChanged(s, set);
                // Replaces any existing set for the key. The copy goes into a CopyOnWriteArraySet,
                // so readers iterate without locking and later additions do not touch the parser's
                // set.
                routes.put(s, new CopyOnWriteArraySet<>(set));
            } while(!stop);
        }

        catch(Exception exception)
        {
            // A failure while reading or parsing the file is only logged. Entries stored before
            // the failure stay in routes, and initialize returns normally.
            log.info(strings[16], exception);
        }
        if(log.isDebugEnabled())
            log.debug(strings[15]);
    }

    /**
     * Replaces any earlier handler for the same key. The new handler is not given the routes
     * already loaded.
     */
    public void registerHandler(final String s, final ConfigurationHandler configurationHandler)
    {
        handlers.put(s, configurationHandler);
        if(log.isDebugEnabled())
            log.debug(strings[17] + configurationHandler + strings[18] + s + "");
    }

    /**
     * Wraps the single value in a one-element set and returns whether a handler existed. The
     * stored routes are not changed.
     */
    public boolean notifyHandler(final String s, final String s1)
    {
        ConfigurationHandler configurationHandler = handlers.get(s);
        if(configurationHandler != null)
        {
            configurationHandler.onConfigurationChanged(s, Collections.singleton(s1));
            return true;
        } else
        {
            return false;
        }
    }

    public boolean containsRoute(final String s, final String s1)
    {
        Set set = routes.get(s);
        // An unknown key yields false rather than an exception.
        return set == null ? false : set.contains(s1);
    }

    /**
     * The containsKey check avoids building a new set on every call. putIfAbsent keeps whichever
     * set another thread installed first, and since routes never removes keys, the get that
     * follows never returns null. Duplicate values are absorbed by the set.
     */
    public void addRoute(final String s, final String s1)
    {
        if(!routes.containsKey(s))
            routes.putIfAbsent(s, new CopyOnWriteArraySet<>());
        Set<String> set = routes.get(s);
        set.add(s1);
    }

    ConfigurationHandler getHandler(final String s)
    {
        return handlers.get(s);
    }

    /**
     * Returns an immutable empty map when the file is absent or the root has no matching child.
     * Otherwise it returns the attribute pairs of that child's matching elements, and callers must
     * not modify the result.
     */
    Map<String, String> readRoutes()
            throws IOException, SAXException, ParserConfigurationException
    {
        File file = getConfigFile();
        if(!file.exists())
        {
            if(log.isDebugEnabled())
                log.debug(strings[1] + file + strings[5]);
            return Collections.EMPTY_MAP;
        }
        log.info(strings[0] + file.getCanonicalPath() + "");
        Map map = Collections.EMPTY_MAP;
        Document document = XmlUtils.parseFile(file);
        Element element = document.getDocumentElement();
        Element element1 = XmlUtils.getChildElement((Node)element, strings[6]);
        if(element1 != null)
            map = XmlUtils.getAttributePairMap(element1, strings[4]);
        if(log.isDebugEnabled())
            log.debug(strings[3] + map + strings[2] + file.getCanonicalPath() + "");
        return map;
    }

    public void save()
            throws ParserConfigurationException, WrappedUtilException
    {
        boolean stop = AgentFlags.checkStop;
        File file = getConfigFile();
        // Writing is skipped, with an info log, when the parent directory is missing; save never
        // creates directories.
        if(!file.getParentFile().exists())
        {
            log.info(strings[8] + file.getParentFile() + strings[12] + file);
            return;
        }
        if(log.isDebugEnabled())
            log.debug(strings[7] + routes + strings[11] + file + "");
        XmlWriter writer = new XmlWriter();
        Document document = writer.getDocument();
        Element element = document.createElement(strings[9]);
        document.appendChild(element);
        Element element1 = document.createElement(strings[6]);
        element.appendChild(element1);
        // Iterates the live concurrent map, so a route added during the save may or may not be
        // written.
        for(String s : routes.keySet())
        {
            Set set = routes.get(s);
            Map map = new HashMap();
            map.put(strings[10], s);
            // The whole value set for the key is joined into one attribute value.
            map.put(strings[14], StringConfigParser.join(set));
            writer.addElement(element1, strings[4], map);
            if(stop)
                break;
        }

        XmlWriter.writeToFile(writer.getDocument().getDocumentElement(), file);
        if(log.isDebugEnabled())
            log.debug(strings[13] + routes + strings[11] + file + "");
    }

    File getConfigFile()
    {
        boolean stop = AgentFlags.checkStop;
        String s = context.getBaseDirectory() + File.separator + strings[19] + File.separator + context.getInstanceName() + File.separator + CONFIG_FILE_NAME;
        File file = new File(s);
        if(AgentFlags.checkToggle)
            AgentFlags.checkStop = !stop;
        return file;
    }

    public TransactionConfigStore()
    {
        // Stays null until initialize runs, so getConfigFile, and with it save, must not be called
        // before that.
        context = null;
        handlers = new ConcurrentHashMap<>();
        routes = new ConcurrentHashMap<>();
    }

    public static final String CONFIG_FILE_NAME;

    private static final Logger log;

    /**
     * One handler per key; registering again for a key replaces the previous handler.
     */
    private final ConcurrentMap<String, ConfigurationHandler> handlers;

    /**
     * Maps each key to its values. Every set added by this class is a CopyOnWriteArraySet, safe to
     * read while other threads add to it.
     */
    private final ConcurrentMap<String, Set<String>> routes;

    /**
     * Volatile, so the context set in initialize is seen by threads that later call save.
     */
    private volatile InstrumentationContext context;

    private static final String strings[];

    // decode the masked file name, message strings and logger name
    static
    {
        String as[] = new String[20];

        CONFIG_FILE_NAME = decodeString(decodeChars(""));
        as[0] = decodeString(decodeChars(""));
        as[1] = decodeString(decodeChars(""));
        as[2] = decodeString(decodeChars(""));
        as[3] = decodeString(decodeChars(""));
        as[4] = decodeString(decodeChars(""));
        as[5] = decodeString(decodeChars(""));
        as[6] = decodeString(decodeChars(""));
        as[7] = decodeString(decodeChars(""));
        as[8] = decodeString(decodeChars(""));
        as[9] = decodeString(decodeChars(""));
        as[10] = decodeString(decodeChars(""));
        as[11] = decodeString(decodeChars(""));
        as[12] = decodeString(decodeChars(""));
        as[13] = decodeString(decodeChars(""));
        as[14] = decodeString(decodeChars(""));
        as[15] = decodeString(decodeChars(""));
        as[16] = decodeString(decodeChars(""));
        as[17] = decodeString(decodeChars(""));
        as[18] = decodeString(decodeChars(""));
        as[19] = decodeString(decodeChars(""));
        strings = as;
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    private static String decodeString(char[] chars)
    {
        int length = chars.length;
        for (int i=0; length>i; i++) chars[i] = (char) (chars[i] ^ (i%5<1?76:i%5<2?112:i%5<3?114:i%5<4?9:6));
        return new String(chars).intern();
    }

    private static char[] decodeChars(String v)
    {
        char[] chars = v.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 6);
        return chars;
    }
}
