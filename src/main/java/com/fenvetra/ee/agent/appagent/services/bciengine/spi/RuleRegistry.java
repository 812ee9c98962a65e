/*
 * Declares the operations of a registry that holds instrumentation specs, transformation hooks,
 * string-match rules and handlers, and answers queries about them. Specs can be added, removed or
 * updated one at a time, and added or removed in sets. selectSpecs works from class and method
 * contexts plus a candidate array. The registry also gives probes by integer key, an enabled
 * switch, listener registration and a config of type AgentLogger3.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationProbe;
import com.fenvetra.ee.agent.appagent.services.bciengine.ThreadStackException;
import com.fenvetra.ee.agent.util.AgentLogger3;

import java.util.Set;

public abstract interface RuleRegistry {
    public abstract void addSpecs(Set<InstrumentationRule> paramSet);

    public abstract void removeSpecs(Set<InstrumentationRule> paramSet);

    /**
     * The single-spec mutators declare IllegalArgumentException, while the set-based ones declare
     * none.
     */
    public abstract void addSpec(InstrumentationRule paramInstrumentationRule)
            throws IllegalArgumentException;

    public abstract void removeSpec(InstrumentationRule paramInstrumentationRule)
            throws IllegalArgumentException;

    public abstract void updateSpec(InstrumentationRule paramInstrumentationRule)
            throws IllegalArgumentException;

    public abstract void addHook(TransformationRule paramTransformationRule);

    public abstract void removeHook(TransformationRule paramTransformationRule);

    public abstract boolean isLoaded(String paramString, ClassLoader paramClassLoader);

    public abstract void addRule(StringMatchKey paramStringMatchKey);

    public abstract void replaceRules(Set<StringMatchKey> paramSet);

    public abstract void removeRule(StringMatchKey paramStringMatchKey);

    public abstract void removeRules(Set<StringMatchKey> paramSet);

    public abstract void addHandler(StringMatchSet paramStringMatchSet);

    public abstract void removeHandler(StringMatchSet paramStringMatchSet);

    public abstract InstrumentationProbe getProbe(int paramInt);

    /**
     * Both spec queries declare ThreadStackException, unlike getHooks.
     */
    public abstract boolean hasSpec(InstrumentationRule paramInstrumentationRule)
            throws ThreadStackException;

    public abstract Set<InstrumentationRule> getSpecs()
            throws ThreadStackException;

    public abstract Set<TransformationRule> getHooks();

    public abstract boolean isExcluded(String paramString);

    public abstract boolean hasRule(StringMatchKey paramStringMatchKey);

    public abstract void setEnabled(boolean paramBoolean);

    /**
     * Given two class contexts, a method context and a candidate array of specs, returns the
     * selected specs as an array.
     */
    public abstract InstrumentationRule[] selectSpecs(ClassContext paramClassContext1, ClassContext2 paramClassContext2, MethodContext paramTransformContext, InstrumentationRule[] paramArrayOfInstrumentationRule);

    public abstract boolean isEnabled();

    public abstract void addListener(InstrumentationService paramInstrumentationService);

    public abstract AgentLogger3 getConfig();
}
