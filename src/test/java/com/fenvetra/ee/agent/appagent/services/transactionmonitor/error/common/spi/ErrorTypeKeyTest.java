package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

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
        public ErrorKey getErrorKey() { return new ErrorTypeKey(this, name); }
        public String getSimpleName() { return name; }
        public String getLabel() { return name; }
        public String getDisplayText() { return name; }
        public String getShortName() { return name; }
    }

    private static void report(Map<ErrorKey, AbstractErrorType> counted, AbstractErrorType error) {
        AbstractErrorType known = counted.get(error.getErrorKey());
        if (known == null) {
            counted.put(error.getErrorKey(), error);
            error.setCount(1);
        } else {
            known.setCount(known.getCount() + 1);
        }
    }

    @Test
    void anInternalErrorIsCountedOncePerKey() {
        AgentInternalError miss = AgentInternalError.REFLECTION_LOOKUP_MISS;
        OtherError sameName = new OtherError(miss.getSimpleName());
        Map<ErrorKey, AbstractErrorType> counted = new HashMap<ErrorKey, AbstractErrorType>();

        report(counted, miss);
        report(counted, miss);
        report(counted, sameName);
        report(counted, new OtherError(miss.getSimpleName()));

        assertEquals(2, counted.size(), "one entry per error type and name");
        assertEquals(2, miss.getCount());
        assertEquals(2, counted.get(sameName.getErrorKey()).getCount());
        assertEquals(sameName, new OtherError(miss.getSimpleName()));
        assertNotEquals(miss.getErrorKey(), sameName.getErrorKey());
        assertEquals(ErrorType.AGENT_INTERNAL_ERROR, miss.getErrorType());
    }

    @Test
    void anErrorTypeNeedsAKey() {
        assertThrows(IllegalArgumentException.class, () -> new OtherError(null));
    }
}
