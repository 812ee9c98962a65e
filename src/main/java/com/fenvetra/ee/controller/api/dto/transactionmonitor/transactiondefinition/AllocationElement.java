package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A node of a process allocation graph; a leaf has no child array.
 */
public class AllocationElement implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private AllocationElement[] children;

    public AllocationElement[] getChildren()
    {
        return children;
    }

    /**
     * A null array marks a leaf, while an empty array is a node with zero children; getNumChildren
     * tells them apart as -1 and 0.
     */
    public void setChildren(AllocationElement[] children)
    {
        this.children = children;
    }

    /** The number of children, or -1 for a leaf. */
    public int getNumChildren()
    {
        return children == null ? -1 : children.length;
    }
}
