/*
 * Class-level rule that accepts a class when the name reported by the instrumenter begins with a
 * fixed prefix. matchesCheck simply repeats matches. Equality and hashing depend only on the
 * prefix.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class PrefixMatcher extends AbstractMatchRule
{
    private final String name;

    public PrefixMatcher(String name)
    {
        // The prefix is required because matches, equals and hashCode dereference it; null fails
        // here with IllegalArgumentException.
        if (name == null)
        {
            throw new IllegalArgumentException(message);
        }
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2)
    {
        String className = cc2.getInstrumenter().getClassName();
        // A null class name yields false instead of throwing. Example: with prefix "app/" the name
        // "app/Foo" matches and "lib/Foo" does not.
        return className != null && className.startsWith(name);
    }

    @Override
    public boolean matchesCheck(ClassContext cc, ClassContext2 cc2)
    {
        return matches(cc, cc2);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof PrefixMatcher)
        {
            PrefixMatcher rhs = (PrefixMatcher)o;
            return rhs.name.equals(this.name);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Adds the constant 629 to the prefix's hash, consistent with equals comparing only the
        // prefix.
        return 37 * 17 + name.hashCode();
    }

private static final String message;
static {
    char[] decoded;
    int length;
    char[] source = "".toCharArray();
    for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
        decoded[i] ^= ((i % 5) == 0)? 99:(((i % 5) == 1)? 47:(((i % 5) == 2)? 98:(((i % 5) == 3)? 67:14)));
    }
    message = new String(decoded).intern();
}

}
