/*
 * Checks that error keys compare by error type and name. Two different error types that share one
 * simple name get separate keys, while two instances of the same type and name produce equal keys
 * and are themselves equal. A test-only error type supplies the second type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ErrorTypeKeyTest {

    /** another error type with the same name */
    static class OtherError extends AbstractErrorType {
        private final String name;

        OtherError(String name) {
            super(name);
            this.name = name;
        }

        public ErrorType getErrorType() { return ErrorType.AGENT_INTERNAL_ERROR; }
        public boolean matchesName(String other) { return name.equals(other); }
        public String getFullName() { return name; }
        public String getQualifiedName() { return name; }
        /**
         * Each call builds a fresh key, so the set in the test counts keys only through their
         * equality, not their identity.
         */
        public ErrorKey getErrorKey() { return new ErrorTypeKey(this, name); }
        public String getSimpleName() { return name; }
        public String getLabel() { return name; }
        public String getDisplayText() { return name; }
        public String getShortName() { return name; }
    }

    @Test
    void anInternalErrorIsKeyedOncePerTypeAndName() {
        AgentInternalError miss = AgentInternalError.REFLECTION_LOOKUP_MISS;
        OtherError sameName = new OtherError(miss.getSimpleName());
        // Four keys go in: two from the same constant and two from separate OtherError instances
        // with its name. The expected size of 2 therefore means one key per type and name.
        Set<ErrorKey> keys = new HashSet<ErrorKey>(Arrays.asList(miss.getErrorKey(), miss.getErrorKey(),
                sameName.getErrorKey(), new OtherError(miss.getSimpleName()).getErrorKey()));

        assertEquals(2, keys.size(), "one key per error type and name");
        assertEquals(sameName, new OtherError(miss.getSimpleName()));
        assertNotEquals(miss, sameName);
        assertThrows(IllegalArgumentException.class, () -> new OtherError(null), "an error type needs a key");
    }
}
