package com.fenvetra.ee.agent.util;

// Stands in a class map for a class that is known but could not be loaded yet.
final class UtilityHolder {
    /**
     * Not instantiable from outside; the class object itself serves as the placeholder.
     */
    private UtilityHolder() {
    }
}
