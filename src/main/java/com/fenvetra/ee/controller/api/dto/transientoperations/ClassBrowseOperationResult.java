/*
 * Transient-operation result carrying the classes a browse found, as an array held and returned by
 * reference, and null until set.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class ClassBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;

    private ClassBrowseInfo[] classesInfo;

    public ClassBrowseInfo[] getClassesInfo() {
        return classesInfo;
    }

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }
}
