/*
 * Describes one class member for the instrumentation engine: its name, access level, modifier
 * bits, parameter type names and an optional descriptor, plus mutable status flags. The
 * constructor used fixes hasKeyValue(): it is true with a descriptor and false without one, and in
 * the second case the descriptor stays null until setDescriptor is called. The first constructor
 * also flips AgentFlags.mainFlag when memberFlag is set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.reflect.AccessLevel;

import java.util.List;

public class MemberSpec {
    private String name;
    private int modifiers;
    /**
     * Stored as given, with no copy, so later changes to the caller's list show through here.
     */
    private List<String> parameterTypes;
    /**
     * Set only by the constructors; no setter changes it, so setDescriptor does not make it true.
     */
    private boolean hasKey;
    private String descriptor;
    private AccessLevel accessLevel;
    /**
     * These status flags start false and change only through their setters.
     */
    private boolean ignored;
    private boolean skipped;
    private boolean enabled;
    private boolean active;
    private boolean deferred;

    public MemberSpec(String name, AccessLevel accessLevel, int modifiers, List<String> parameterTypes, String descriptor) {
        boolean memberFlag = AgentFlags.memberFlag;
        this.name = name;
        this.accessLevel = accessLevel;
        this.modifiers = modifiers;
        this.parameterTypes = parameterTypes;
        this.hasKey = true;
        this.descriptor = descriptor;
        if (memberFlag) {
            AgentFlags.mainFlag = !AgentFlags.mainFlag;
        }
    }

    public MemberSpec(String name, AccessLevel accessLevel, int modifiers, List<String> parameterTypes) {
        this.name = name;
        this.accessLevel = accessLevel;
        this.modifiers = modifiers;
        this.parameterTypes = parameterTypes;
        hasKey = false;
    }

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return modifiers;
    }

    public List<String> getParameterTypes() {
        return parameterTypes;
    }

    public boolean hasKeyValue() {
        return hasKey;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    /**
     * Returns the same field as getAccessLevel.
     */
    public AccessLevel accessLevelAlias() {
        return accessLevel;
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * Changes only the descriptor; hasKeyValue() keeps the value the constructor gave it.
     */
    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }
}
