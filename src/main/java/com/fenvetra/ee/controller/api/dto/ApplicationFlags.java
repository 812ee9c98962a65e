/*
 * Holds an array of application types, five boolean flags and an int level, each behind a plain
 * getter and setter.
 */
package com.fenvetra.ee.controller.api.dto;

public class ApplicationFlags
{
    /**
     * The getter and setter pass the same array reference in and out, so a change made through
     * either side is seen by the other.
     */
    @CopyHint( arrayCopy = true)
    private ApplicationType[] applicationTypes;

    /**
     * On a new instance all five flags start false and level starts at 0.
     */
    private boolean enabled, visible, active, locked, deleted;

    private int level;


    public ApplicationType[] getApplicationTypes()
    {
        return applicationTypes;
    }

    public void setApplicationTypes(ApplicationType[] applicationTypes)
    {
        this.applicationTypes = applicationTypes;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }
}
