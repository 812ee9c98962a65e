/*
 * Identifies a field or method by name and descriptor for use as a hash key, while carrying the
 * ClassMetadata it was declared in. equals and hashCode use only name and descriptor, so two
 * signatures with different owners still compare equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.util.string.StringConfigParser;

class MemberSignature
{
    private final String name;
    private final String descriptor;
    private final int hash;
    final ClassMetadata owner;

    MemberSignature(ClassMetadata owner, String name, String descriptor)
    {
        super();
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        // Both strings must be non-null here, or the constructor throws; the hash is computed once
        // because the fields never change.
        this.hash = (name.hashCode() ^ descriptor.hashCode());
    }

    public int hashCode()
    {
        return hash;
    }

    public boolean equals(Object obj)
    {
        boolean eq = this == obj;
        if (!eq && obj instanceof MemberSignature)
        {
            MemberSignature other = (MemberSignature) obj;
            // Comparing the cached hashes first rejects most unequal signatures before any string
            // comparison.
            eq =
                    (hash == other.hash) && (StringConfigParser.equalsNullSafe(name, other.name))
                        && (StringConfigParser.equalsNullSafe(descriptor, other.descriptor));
        }
        return eq;
    }

    String getName()
    {
        return name;
    }

    String getDescriptor()
    {
        return descriptor;
    }
}
