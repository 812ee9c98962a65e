package com.fenvetra.ee.agent.util;

/**
 * Base of the primitive collections; the filters built over one keep it as their parent.
 */
public class Context {
}
