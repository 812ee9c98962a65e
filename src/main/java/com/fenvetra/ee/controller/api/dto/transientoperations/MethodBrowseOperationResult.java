/*
 * Transient-operation result carrying the methods a browse found, as an array stored by reference
 * and null until set.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class MethodBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;

    private MethodBrowseInfo[] methodsInfo;

    public MethodBrowseInfo[] getMethodsInfo() {
        return methodsInfo;
    }

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
    }
}
