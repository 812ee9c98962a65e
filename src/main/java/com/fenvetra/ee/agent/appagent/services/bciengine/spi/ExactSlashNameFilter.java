/*
 * A method-level rule that accepts a MethodContext whose name, in either slash-separated or
 * dot-separated form, equals a fixed name given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;

public class ExactSlashNameFilter extends Rule {

    private final String name;
    
    private static final String[] messages = new String[] { "".intern(), "".intern() };

    public ExactSlashNameFilter(String name) {
        // Rejected early because matches, equals and hashCode all dereference name.
        if(name == null) {
            throw new IllegalArgumentException(messages[0]);
        }
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassContext2 classContext2, MethodContext requestData) {
        String name = requestData.getName();

        // Trying both normalized forms lets a stored name in one notation match a request name
        // written in the other.
        return this.name.equals(NameNormalizer.toSlashedName(name))
                || this.name.equals(NameNormalizer.toDottedName(name));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof ExactSlashNameFilter) {
            return ((ExactSlashNameFilter)obj).name.equals(this.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 37 * 17 + name.hashCode();
    }

    @Override
    public String toString() {
        return messages[1] + name;
    }

}
