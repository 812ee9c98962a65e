package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

/**
 * A rule as the rewritten code knows it: by its transformation id.
 */
public class InstrumentationProbe {
    /**
     * The id is 1 or more and never changes. getProbe(id) finds this probe at index id-1.
     */
    private final int id;
    private final InstrumentationRule rule;

    InstrumentationProbe(int id, InstrumentationRule rule) {
        this.id = id;
        this.rule = rule;
    }

    public int getId() {
        return id;
    }

    public InstrumentationRule getRule() {
        return rule;
    }
}
