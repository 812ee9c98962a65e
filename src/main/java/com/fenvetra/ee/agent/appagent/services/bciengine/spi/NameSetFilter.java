package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.apache.log4j.Logger;

import java.util.Set;

public class NameSetFilter
        extends AbstractFilter {
    Set<String> names = null;
    static final Logger log;
    private static final String strings = unscrambleString(seedChars(""));

    static {
        log = Logger.getLogger(unscrambleString(seedChars("")));
    }

    public NameSetFilter(Set<String> names) {
        this.names = names;
    }

    public Set<String> getService() {
        return names;
    }

    @Override
    public boolean accepts(InvocationContext ctx) {
        return names.contains(ctx.getName());
    }

    @Override
    public boolean equals(Object other) {
        return ((other != null) && (other instanceof NameSetFilter)) && (((NameSetFilter) other).getService().equals(names));
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return strings + names + '}';
    }

    private static char[] seedChars(String ds) {
        char[] ca = ds.toCharArray();
        if (ca.length == 1) {
            ca[0] = ((char) (ca[0] ^ 0xF));
        }
        return ca;
    }

    private static String unscrambleString(char[] ca) {
        for (int i = 0; i < ca.length; ++i) {
            ca[i] = ((char) (ca[i] ^ "\u001fGL~\u000f".charAt(i % 5)));
        }
        return new String(ca).intern();
    }
}
