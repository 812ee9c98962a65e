/*
 * A method-level rule that accepts a MethodContext when any of its parameters, held as
 * AnnotationData, has a name equal to the one given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class PatternMatcher extends Rule {

    private String name;
    private static final String message = "".intern();

    public PatternMatcher(String name) {
        if(name == null) {
            throw new IllegalArgumentException(message);
        }

        this.name = name;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassContext2 classContext2, MethodContext requestData) {
        boolean flag = AgentFlags.halted;
        // A null parameter array means no match; otherwise parameters are scanned in order and the
        // first exact name hit returns true.
        if (requestData.getParameters() != null) {
            int i = 0;
            do {
                if (i >= requestData.getParameters().length) break;
                AnnotationData parameter = requestData.getParameters()[i];

                if (name.equals(parameter.getName())) {
                    return true;
                }
                ++i;
            } while (!flag);
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PatternMatcher) {
            return ((PatternMatcher)obj).name.equals(this.name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same 17*37 seed as the other name filters, so filters of different classes with
        // equal names hash alike, while equals still tells them apart.
        return 17 * 37 + name.hashCode();
    }

}
