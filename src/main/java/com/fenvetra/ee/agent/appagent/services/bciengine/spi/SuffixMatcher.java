/*
 * Class-level rule that accepts a class when the name reported by the instrumenter ends with a
 * fixed suffix. matchesCheck repeats matches. Equality and hashing depend only on the suffix
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class SuffixMatcher extends AbstractMatchRule
{
    private final String name;

    public SuffixMatcher(String suffix)
    {
        // The suffix is required because matches, equals and hashCode dereference it; null fails
        // here with IllegalArgumentException.
        if (suffix == null)
        {
            throw new IllegalArgumentException(message);
        }
        this.name = suffix;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2)
    {
        String className = cc2.getInstrumenter().getClassName();
        // A null class name yields false instead of throwing. Example: with suffix "Servlet" the
        // name "app/MyServlet" matches and "app/MyFilter" does not.
        return className != null && className.endsWith(name);
    }

    @Override
    public boolean matchesCheck(ClassContext cc, ClassContext2 cc2)
    {
        return matches(cc, cc2);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof SuffixMatcher)
        {
            SuffixMatcher rhs = (SuffixMatcher)o;
            return rhs.name.equals(this.name);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Adds the constant 629 to the suffix's hash, consistent with equals comparing only the
        // suffix.
        return 37 * 17 + name.hashCode();
    }

private static final String message;
static {
    char[] decoded;
    int length;
    char[] source = "".toCharArray();
    for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
        decoded[i] ^= ((i % 5) == 0)? 58:(((i % 5) == 1)? 29:(((i % 5) == 2)? 106:(((i % 5) == 3)? 73:20)));
    }
    message = new String(decoded).intern();
}
}
