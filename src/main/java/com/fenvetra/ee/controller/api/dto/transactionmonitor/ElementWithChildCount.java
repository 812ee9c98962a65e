/*
 * Package-private pairing of an AllocationElement with an int count, both fixed at construction;
 * the count is stored as given, not computed from the element.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;

class ElementWithChildCount {
    final AllocationElement element;
    final int count;

    ElementWithChildCount(AllocationElement element, int count) {
        this.element = element;
        this.count = count;
    }
}
