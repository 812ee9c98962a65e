/*
 * Named diagnostic item with independent enabled and selected flags, where selected starts true
 * and identity comes from the name alone. Building one flips the shared AgentFlags.controlToggle
 * whenever AgentFlags.controlCounter is nonzero, and DiagnosticsState.setErrorCount reads that
 * toggle.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;

public class DiagnosticEntry {
    private String name;
    private boolean enabled;
    private boolean selected = true;

    public DiagnosticEntry(String name, boolean enabled) {
        // The counter is read before the fields are set, and only whether it is zero matters here.
        int current = AgentFlags.controlCounter;
        this.name = name;
        this.enabled = enabled;
        if (current != 0)
            AgentFlags.controlToggle = !AgentFlags.controlToggle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Hashing and equality use only the mutable name, so renaming an entry held in a hash set or
     * used as a map key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o != null && getClass() == o.getClass()) {
            DiagnosticEntry other = (DiagnosticEntry)o;
            // Two null names count as equal, and the enabled and selected flags play no part.
            if (name != null ? !name.equals(other.name) : other.name != null)
                return false;
            return true;
        }
        return false;
    }
}
