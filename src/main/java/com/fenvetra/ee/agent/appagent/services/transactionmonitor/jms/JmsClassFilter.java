/*
 * Matches class names for JMS instrumentation against two prefix sets that the static initializer
 * fills once. Include prefixes are checked first and a hit returns true. Exclude prefixes are
 * checked next: they hold every JMS property key with dots turned into slashes, plus one more
 * entry, and a hit returns false. A name that matches neither set is accepted. The sets are static
 * and shared by all instances, and equals and hashCode treat every instance as the same filter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides which classes match for JMS instrumentation.
 * <p/>
 * Classes starting with an included prefix always match; otherwise classes starting with an
 * excluded prefix (built from the JMS property name keys) do not match, and all others do.
 */
public class JmsClassFilter extends BaseMatcher {
    private static Set<String> excludedPrefixes = new HashSet<String>();
    private static Set<String> includedPrefixes = new HashSet<String>();
    private static final String[] messages;
	private static final Logger LOG;
    static {
		messages = new String[] {
				decode(toChars("")),
				decode(toChars("")) };
		LOG = Logger.getLogger(decode(toChars("")));
        // Reading propertyNameSet initializes JmsPropertyNames first, so its key set is complete
        // here; dots become slashes so the keys compare with slash-separated class names, e.g.
        // a.b.c becomes a/b/c.
        for (String jmsProperty : JmsPropertyNames.propertyNameSet) {
            excludedPrefixes.add(jmsProperty.replace('.', '/'));
        }
        excludedPrefixes.add(decode(toChars("")));
		includedPrefixes.add(decode(toChars("")));
	}

    public JmsClassFilter() {
		boolean earlyExit = AgentFlags.breakFlag;
		LOG.debug(messages[0] + excludedPrefixes);
		LOG.debug(messages[1] + includedPrefixes);
		if (earlyExit)
			AgentFlags.switchFlag = !AgentFlags.switchFlag;
    }

    @Override
    public boolean matches(ClassContext ctx) {
		boolean earlyExit = AgentFlags.breakFlag;
		// check whether we should proceed
        String className = ctx.getClassName();
        for (String include : includedPrefixes) {
            if (className.startsWith(include))  {
                return true;
            }
			if (earlyExit)
				break;
		}
        for (String exclude : excludedPrefixes) {
            if (className.startsWith(exclude)) {
                return false;
            }
			if (earlyExit)
				break;
		}
		if (AgentFlags.switchFlag)
			AgentFlags.breakFlag = !earlyExit;
        return true;
    }

    @Override
    public void prepare() throws ClassNotFoundException {
        // Class.forName loads and initializes ClassContext here; if it cannot be found, the
        // ClassNotFoundException reaches the caller of prepare.
        Class.forName(ClassContext.class.getName());
	}

    @Override
    public int hashCode() {
        return JmsClassFilter.class.hashCode();
    }

    /**
     * Any two JmsClassFilter instances are equal, consistent with the class-based hashCode, so a
     * hash set keeps at most one of them.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof JmsClassFilter;
    }

	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x24;
		return chars;
	}

	private static String decode(char[] key) {
		for (int cnt = 0, len = key.length; cnt < len; cnt += 1)
			key[cnt] ^= cnt % 5 == 0 ? '<' : cnt % 5 == 1 ? '['
					: cnt % 5 == 2 ? 'Q' : cnt % 5 == 3 ? 'W' : '$';
		return new String(key).intern();
	}
}
