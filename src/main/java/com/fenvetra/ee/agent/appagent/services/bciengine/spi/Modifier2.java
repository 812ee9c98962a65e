/*
 * Value object holding a name, a value and an ordered list of item strings; ModifierUtil turns it
 * into a method signature. Constructors that take no key use a shared default value decoded at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

public class Modifier2
{
    private String name;
    /**
     * Starts as an empty list. The array constructors append to it, while the list constructors
     * replace it with the caller's own list, so later addItem calls change that caller's list.
     */
    private List<String> items = new ArrayList<String>();
    private String value;

    public Modifier2(String name, String key, List<String> items2)
    {
        this.name = name;
        this.value = key;
        this.items = items2;
    }

    public Modifier2(String name, String key)
    {
        this.name = name;
        this.value = key;
    }

    public Modifier2(String name, String key, String[] items2)
    {
        this.name = name;
        this.value = key;
        for(String item : items2)
        {
            // A null array throws NullPointerException here, because the enhanced for loop
            // dereferences it.
            addItem(item);
        }
    }

    public Modifier2(String name, List<String> items2)
    {
        this.name = name;
        this.value = defaultValue;
        this.items = items2;
    }

    public Modifier2(String name, String[] items2)
    {
        this.name = name;
        this.value = defaultValue;
        for(String item : items2)
        {
            addItem(item);
        }
    }

    /**
     * The default value is decoded once at class load and is shared by the constructors that
     * receive no key.
     */
    private static String defaultValue;
    static {
        char[] decoded;
        int length;
        char[] source = "".toCharArray();
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 118:(((i % 5) == 1)? 24:(((i % 5) == 2)? 5:(((i % 5) == 3)? 103:43)));
        }
        defaultValue = new String(decoded).intern();
    }

    public void addItem(String item)
    {
        items.add(item);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public List<String> getItems()
    {
        // Returns the live list rather than a copy, so changes made by a caller alter this object.
        return items;
    }

}
