/*
 * Pairs a name and a BusinessTransactionType with a call counter, and converts the type and
 * counter value to and from a "type;count" string through serialize and parse. clear resets the
 * counter, and restore copies another counter's current value into it. The int count, with its own
 * getter and setter, is kept apart from the counter.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.EnumParser;
import com.fenvetra.ee.util.javaspecific.JavaSpecificCounter;
import com.fenvetra.ee.util.spi.CallCounter;
import com.fenvetra.ee.util.string.RegexHelpers;

public class BusinessTransactionConfig
{
    private String name;
    private BusinessTransactionType type;

    public BusinessTransactionConfig()
    {
    }

    public BusinessTransactionConfig(String name, BusinessTransactionType type)
    {
        this.name = name;
        this.type = type;
    }

    public void clear()
    {
        counter.reset();
    }

    public CallCounter getCounter()
    {
        return counter;
    }

    /**
     * Copies only the value of the given counter, so this instance keeps its own counter object.
     */
    public void restore(CallCounter counter)
    {
        this.counter.set(counter.get());
    }

    /**
     * Marked transient, so Java serialization skips it; each instance starts with its own
     * JavaSpecificCounter built with 1.
     */
    private transient CallCounter counter = new JavaSpecificCounter(1);

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public BusinessTransactionType getType()
    {
        return type;
    }

    public void setType(BusinessTransactionType type)
    {
        this.type = type;
    }

    /**
     * The value is split on ";" and only a result of exactly two parts is accepted: the first part
     * becomes the type and the second the counter value. Any other count of parts returns null,
     * and a second part that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static BusinessTransactionConfig parse(String name, String value)
    {
        String parts[] = RegexHelpers.split(value, ";");
        if (parts.length == 2)
        {
            BusinessTransactionConfig result = new BusinessTransactionConfig(name, EnumParser.parse(BusinessTransactionType.class, parts[0]));
            result.counter.set(Integer.parseInt(parts[1]));
            return result;
        }
        return null;
    }

    /**
     * Writes the type, then ";", then the counter value, the form that parse reads back; type must
     * be set, since toString is called on it.
     */
    public String serialize()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(type.toString()).append(";").append(counter.get());
        return sb.toString();
    }

    private int count;

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }
}
