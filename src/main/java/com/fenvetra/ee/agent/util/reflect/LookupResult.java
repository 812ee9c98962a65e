package com.fenvetra.ee.agent.util.reflect;

/**
 * What ReflectionUtil.resolveMembers found: the object, the object holding it, and a detail.
 */
public class LookupResult {
    public final Object member;
    public final Object owner;
    public final Object detail;

    /**
     * Any of the three may be null; nothing here checks them.
     */
    public LookupResult(Object member, Object owner, Object detail) {
        this.member = member;
        this.owner = owner;
        this.detail = detail;
    }
}
