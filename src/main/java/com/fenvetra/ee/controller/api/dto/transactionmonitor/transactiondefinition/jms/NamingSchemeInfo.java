/*
 * Scheme name with its keywords; the one-argument constructor supplies an empty keyword array, so
 * that path never leaves keywords null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

class NamingSchemeInfo
{
    final String name;
    final String[] keywords;

    NamingSchemeInfo(String name)
    {
        this(name, new String[0]);
    }

    NamingSchemeInfo(String name, String[] keywords)
    {
        this.name = name;
        this.keywords = keywords;
    }
}
