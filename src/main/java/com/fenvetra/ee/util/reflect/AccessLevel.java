package com.fenvetra.ee.util.reflect;

/** The Java access levels of a member. */
public enum AccessLevel {
    /**
     * PACKAGE stands for the default access, written with no modifier.
     */
    PUBLIC, PROTECTED, PACKAGE, PRIVATE
}
