/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.fenvetra.ee.agent.util;

class PlaceholderTwo {
}
