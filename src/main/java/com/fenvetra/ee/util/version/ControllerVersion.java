package com.fenvetra.ee.util.version;

public final class ControllerVersion {

    /** The size class of a controller installation. */
    public enum Size {
        /**
         * ordinal and compareTo follow the declaration order, SMALL first and HUGE last.
         */
        SMALL, MEDIUM, LARGE, HUGE
    }

    /**
     * Private: the class only holds the Size enum.
     */
    private ControllerVersion() {
    }
}
