/*
 * Rule that matches a method context when any of its argument strings names the configured class.
 * Equality and hashing depend on the name alone, so two filters built from the same string are
 * interchangeable in sets and maps.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;

/**
 * Matches when one of the context's arguments names exactly the given class (slashed or dotted).
 */
public class ExactNameFilter extends Rule {

    private final String name;

    public ExactNameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassContext2 classContext2, MethodContext requestData) {
        String[] arguments = requestData.getArguments();
        // A null argument array never matches, and an empty one falls through to false.
        if (arguments != null) {
            for (String argument : arguments) {
                // Each argument is normalized two ways by NameNormalizer and compared with name,
                // so an argument written in either form can match.
                if (name.equals(NameNormalizer.toSlashedName(argument))
                        || name.equals(NameNormalizer.toDottedName(argument))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the name; a subclass instance with the same name also counts as equal.
        return obj instanceof ExactNameFilter && ((ExactNameFilter) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        // Derived from name alone, consistent with equals.
        return 17 * 37 + name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
