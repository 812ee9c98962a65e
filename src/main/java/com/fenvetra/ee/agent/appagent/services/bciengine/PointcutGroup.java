package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Defines an iterator over a group of pointcut rules. It is used to instantiate
 * interceptors as needed
 */
public class PointcutGroup implements Iterable<InstrumentationRule> {

    private final String name;

    private final Set<InstrumentationRule> members;

    public PointcutGroup(String name, Set<InstrumentationRule> instrumentationRules) {

        this.name = name;
        this.members = Collections.unmodifiableSet(instrumentationRules);
    }

    public String getName() {
        return name;
    }

    public Set<InstrumentationRule> getMembers() {
        return members;
    }

    public Iterator<InstrumentationRule> iterator() {
        return members.iterator();
    }

}
