package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import java.util.Locale;

public class MatchTypeParser
{
    /**
     * Reads a match type from its configured text: the constant name in any case, with '-' or ' ' for '_'.
     * No text (an absent attribute) means {@link POJOMatchType#MATCHES_CLASS}.
     *
     * @throws IllegalArgumentException for a text that names no match type
     */
    public static POJOMatchType parse(String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            return POJOMatchType.MATCHES_CLASS;
        }
        // Trimming comes first, so " implements-interface " parses as IMPLEMENTS_INTERFACE;
        // Locale.ENGLISH keeps the upper-casing independent of the default locale.
        return POJOMatchType.valueOf(text.trim().toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_'));
    }
}
