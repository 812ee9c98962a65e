/*
 * Accepts a class when its package, taken from the slash-separated class name, equals one of a set
 * of prefixes or lies beneath one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PackagePrefixFilter extends BaseMatcher {

    private static final String EMPTY = "".intern();

    private Set<String> prefixes;

    private static final String message = "".intern();

    /**
     * A null array is rejected. Prefixes are trimmed and duplicates collapse in the set. With
     * AgentFlags.flag81 set, only the first prefix is kept.
     */
    public PackagePrefixFilter(String[] prefixes) {
        boolean guard = AgentFlags.flag81;
        if (prefixes == null) {
            throw new IllegalArgumentException(message);
        }

        this.prefixes = new HashSet<String>();
        for (int i = 0; i < prefixes.length; i++) {
            this.prefixes.add(prefixes[i].trim());
            if (guard)
                return;
        }
    }

    @Override
    public boolean matches(ClassContext context) {
        boolean guard = AgentFlags.flag81;
        String name = context.getClassName();
        int pos = name.lastIndexOf('/');
        // The package is everything before the last slash, or empty for a class name with no
        // slash.
        String packageName = pos == -1 ? EMPTY : name.substring(0, pos);

        for (String prefix : prefixes) {
            // A prefix matches only at a segment boundary. With prefix com/foo, the packages
            // com/foo and com/foo/x match, but com/foobar does not.
            if ((packageName.startsWith(prefix)) && ((packageName.length() == prefix.length()) || ((packageName.length() > prefix.length()) && (packageName.charAt(prefix.length()) == '/')))) {
                return true;
            }
            // With flag81 set, only the first prefix is tried, and AgentFlags.flag1 is toggled
            // whenever that prefix fails.
            if (guard) {
                AgentFlags.flag1 = !AgentFlags.flag1;
                break;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || (!(o instanceof PackagePrefixFilter))) {
            return false;
        }

        PackagePrefixFilter that = (PackagePrefixFilter) o;

        // Compares the prefixes as sets, ignoring order: sizes must be equal and every prefix of
        // the other must be present here.
        if (that.prefixes.size() != prefixes.size()) {
            return false;
        }

        for (Iterator<String> itr = that.prefixes.iterator(); itr.hasNext();) {
            if (!prefixes.contains(itr.next())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        boolean guard = AgentFlags.flag81;

        int hash = 17;

        for (Iterator<String> itr = prefixes.iterator(); itr.hasNext();) {
            hash = 37 * hash + itr.next().hashCode();
            if (guard)
                return hash;
        }

        return hash;
    }
}
