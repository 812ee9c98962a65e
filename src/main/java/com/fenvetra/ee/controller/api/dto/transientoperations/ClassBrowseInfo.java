/*
 * Serializable bean for one class in a browse result: its name, whether it is instrumented and a
 * free-form state string. The no-argument constructor leaves the strings null and the flag false,
 * and the setters let a caller fill it in after construction.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/** A loaded class as the class browser reports it. */
public class ClassBrowseInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    private boolean instrumented;
    /**
     * A plain String, so no particular set of states is enforced here.
     */
    private String state;

    public ClassBrowseInfo() {
    }

    public ClassBrowseInfo(String className, boolean instrumented, String state) {
        this.className = className;
        this.instrumented = instrumented;
        this.state = state;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
