/*
 * Class-level rule that asks the instrumenter in ClassContext2 whether the superclass matches its
 * StringMatch, through matchesSuperClass. matches and matchesCheck each run that same check.
 * Equality, hashing and toString depend only on the StringMatch.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class NameMatcher extends AbstractMatchRule
{
    private final StringMatch match;

    public NameMatcher(StringMatch match)
    {
        this.match = match;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2)
    {
        // cc is ignored; cc2 and its instrumenter must not be null.
        return cc2.getInstrumenter().matchesSuperClass(match);
    }

    @Override
    public boolean matchesCheck(ClassContext cc, ClassContext2 cc2)
    {
        return cc2.getInstrumenter().matchesSuperClass(match);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The getClass comparison keeps subclasses unequal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        NameMatcher that = (NameMatcher)o;

        if (!match.equals(that.match)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return match.hashCode();
    }
    
    /**
     * The prefix for toString is decoded once at class load.
     */
    private static final String label;
    static {
        char[] decoded;
        int length;
        char[] source = "".toCharArray();
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 68:(((i % 5) == 1)? 116:(((i % 5) == 2)? 61:(((i % 5) == 3)? 108:99)));
        }
        label = new String(decoded).intern();
    }

    @Override
    public String toString()
    {
        return label + match;
    }
}
