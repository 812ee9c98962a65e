/*
 * Holds one spec per remoting naming scheme type and converts between scheme names and types,
 * while touching shared AgentFlags state. A nonzero remotingCounter makes a fromString miss flip
 * AgentFlags.toggled, and a set toggled makes toSchemeName add one to remotingCounter, so each
 * method changes what the other does on later calls.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;

import java.util.HashMap;
import java.util.Map;

public class DotNetRemotingNamingSchemeRegistry
{
    private static final String schemeName = "".intern();

    private static final Map<DotNetRemotingNamingSchemeType, DotNetRemotingNamingSchemeSpec> specsByType;

    static
    {
        specsByType = new HashMap<>();
        specsByType.put(DotNetRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME,
                new DotNetRemotingNamingSchemeSpec(schemeName));
    }

    public static String[] getSchemeNames()
    {
        return new String[0];
    }

    public static DotNetRemotingNamingSchemeType fromString(String naming)
    {
        int counter = AgentFlags.remotingCounter;
        // The map has one entry, so a miss ends the loop with or without the break; when nothing
        // matches, IllegalArgumentException is thrown.
        for (DotNetRemotingNamingSchemeType type : specsByType.keySet())
        {
            if (specsByType.get(type).schemeName.equals(naming))
            {
                return type;
            }

            if (counter != 0)
            {
                AgentFlags.toggled = !AgentFlags.toggled;
                break;
            }
        }
        throw new IllegalArgumentException();
    }

    public static String toSchemeName(String naming)
    {
        int counter = AgentFlags.remotingCounter;
    	DotNetRemotingNamingSchemeType type = EnumUtil.valueOf(DotNetRemotingNamingSchemeType.class, naming);
    	// A constant with no map entry gives null here, and reading schemeName then throws
    	// NullPointerException.
    	String s = specsByType.get(type).schemeName;
        if (AgentFlags.toggled)
        {
            counter++;
            AgentFlags.remotingCounter = counter;
        }
    	return s;
    }
}
