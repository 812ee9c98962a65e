/*
 * Acts as a ValueProvider that matches nothing. Every assignability, type, annotation and
 * class-name query answers false, and getAnnotationNames returns a new empty array. The only
 * non-constant output is getClassName, which returns a name decoded once at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

final class NoOpInstrumenter implements ValueProvider
{
    @Override
    public boolean isAssignableFrom(String className)
    {
        return false;
    }

    @Override
    public boolean isAssignableTo(String className)
    {
        return false;
    }

    @Override
    public boolean matchesSuperClass(StringMatch match)
    {
        return false;
    }

    @Override
    public boolean matchesInterface(StringMatch match)
    {
        return false;
    }

    @Override
    public boolean matchesAnnotation(StringMatch match)
    {
        return false;
    }

    @Override
    public boolean matchesMethodAnnotation(StringMatch match)
    {
        return false;
    }

    @Override
    public boolean hasAnnotation(String annotationName)
    {
        return false;
    }

    @Override
    public boolean matchesClassName(StringMatch classNameMatcher)
    {
        return false;
    }

    @Override
    public String getClassName()
    {
        return NAME;
    }

    @Override
    public boolean implementsInterface(String interfaceName)
    {
        return false;
    }

    @Override
    public String[] getAnnotationNames(String[] names)
    {
        return new String[0];
    }

    /**
     * Decoded once, when the class is initialized, and then shared.
     */
    private static final String NAME = decode("");

    // XOR-decodes the given text with a five-key cycle
    private static String decode(String s)
    {
        // toCharArray gives a new array, so the XOR steps below never touch the caller's string.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position: index 7 gives 7 % 5 = 2 and so key 19, and
            // indexes 4, 9 and 14 take the default branch with key 11.
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
