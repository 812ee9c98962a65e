/*
 * Walks the field path one step at a time through ReflectionUtil and, on success, records the
 * final object and the object it was read from.
 */
package com.fenvetra.ee.agent.util.reflect;

// Follows a path of field names from a receiver to an object of the given type.
class MemberLookup {
    private final Object receiver;
    private final Class type;
    private final String[] fields;
    Object member;
    Object owner;

    MemberLookup(Object receiver, Class type, String[] fields) {
        this.receiver = receiver;
        this.type = type;
        this.fields = fields;
    }

    void resolve() {
        Object current = receiver;
        Object holder = null;
        for (String field : fields) {
            // A null link or a failed field read ends the walk, leaving member and owner null.
            if (current == null) {
                return;
            }
            try {
                holder = current;
                current = ReflectionUtil.getFieldValueFlag(current, field, true);
            } catch (ReflectionException e) {
                return;
            }
        }
        // A value of the wrong type is discarded too; with an empty path the receiver itself is
        // tested and owner stays null.
        if (type.isInstance(current)) {
            member = current;
            owner = holder;
        }
    }
}
