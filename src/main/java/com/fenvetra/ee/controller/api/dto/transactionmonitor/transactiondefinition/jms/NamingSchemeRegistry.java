/*
 * Keeps a fixed map, built in the static initializer, from four JMS naming scheme types to a
 * NamingSchemeInfo. Each entry holds a scheme name, and the two property schemes also hold a
 * keyword array. findSchemeType turns a string into a type, while getSchemeName and getKeywords
 * read the entry for a type.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringConfigParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps JMS naming scheme types to their scheme names and keywords.
 */
public class NamingSchemeRegistry {
    
    private static final Map<JMSNamingSchemeType, NamingSchemeInfo> SCHEMES; 
    
    private static final String[] LABELS = new String[] {
        "" ,
        "" ,
        "" ,
        "" ,
        ""
    };
    
    /**
     * Scans the map and returns the first type whose scheme name or EnumUtil.enumName result
     * StringConfigParser.isEqual accepts. HashMap iteration order is not specified, so if two
     * entries both matched, which one wins is not fixed. When nothing matches, it throws
     * IllegalArgumentException.
     */
    public static JMSNamingSchemeType findSchemeType(String scheme) {
        for (JMSNamingSchemeType schemeType : SCHEMES.keySet()) {
            if (StringConfigParser.isEqual(SCHEMES.get(schemeType).name, scheme) ||
                    StringConfigParser.isEqual(EnumUtil.enumName(schemeType, schemeType), scheme)) {
                return schemeType;
            }
        }
        throw new IllegalArgumentException();
    }
    
    public static String[] getKeywords(JMSNamingSchemeType scheme) {
        return SCHEMES.get(scheme).keywords;
    }
    
    /**
     * The string is converted to a type with EnumUtil.valueOf before the map lookup.
     */
    public static String getSchemeName(String scheme) {
        return SCHEMES.get(EnumUtil.valueOf(JMSNamingSchemeType.class, scheme)).name;
    }
    
    
    static {
        // Four entries are added here, and nothing else in this class changes the map afterwards.
        SCHEMES = new HashMap<JMSNamingSchemeType, NamingSchemeInfo>();
        SCHEMES.put(JMSNamingSchemeType.DESTINATION_NAME, new NamingSchemeInfo(LABELS[3]));
        SCHEMES.put(JMSNamingSchemeType.MESSAGE_PROPERTY, new NamingSchemeInfo(LABELS[0],
                new String[]{LABELS[2]}));
        SCHEMES.put(JMSNamingSchemeType.MAP_MESSAGE_PROPERTY, new NamingSchemeInfo(LABELS[1],
                new String[]{LABELS[2]}));
        SCHEMES.put(JMSNamingSchemeType.CORRELATION_ID, new NamingSchemeInfo(LABELS[4]));
    }
}
