/*
 * Base of persisted objects: a long id and an int version, both zero until set.
 */
package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

public abstract class APersistentObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long id;

    private int version;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Copies this object; subclasses that can be copied override this.
     */
    public APersistentObject copy()
    {
        // Unless overridden, copying is left to PersistentObjectUtils.throwUnsupported.
        return PersistentObjectUtils.throwUnsupported();
    }

    /**
     * Gives 0 for null and otherwise the key's own hashCode.
     */
    public static int calculateHashCode(Object key)
    {
        return key == null ? 0 : key.hashCode();
    }
}
