/*
 * Method-level rule that walks the MethodContext's entries array and accepts the method when the
 * StringMatch accepts an entry's name. Equality and hashing depend only on the StringMatch. A
 * label decoded at class load is put in front of the match in toString.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ClassPatternMatcher extends Rule
{
    private StringMatch match;

    public ClassPatternMatcher(StringMatch match)
    {
        this.match = match;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2, MethodContext methodC)
    {
        boolean toggle = AgentFlags.toggle;
        // A null entries array counts as no match rather than an error, and an empty array also
        // returns false.
        if (methodC.getEntries() != null)
        {
            for (int i = 0; i < methodC.getEntries().length; i++)
            {
                // Returns on the first accepted name, so entries after that one are never tested.
                if (match.matchString(methodC.getEntries()[i].getName()))
                    return true;
                if (toggle)
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // Uses instanceof, so a subclass instance that holds an equal match compares equal.
        if (o != null && o instanceof ClassPatternMatcher)
        {
            ClassPatternMatcher rhs = (ClassPatternMatcher)o;
            return rhs.match.equals(match);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Adds the constant 629 (37 * 17) to the match's hash; for example, a match hash of 10
        // gives 639.
        return 37 * 17 + match.hashCode();
    }


    private static final String label;
    static {
        char[] decoded;
        int length;
        char[] source = "".toCharArray();
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 58:(((i % 5) == 1)? 55:(((i % 5) == 2)? 16:(((i % 5) == 3)? 69:45)));
        }
        label = new String(decoded).intern();
    }

    @Override
    public String toString()
    {
        return label + match;
    }
}
