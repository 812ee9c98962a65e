/*
 * Carries call-graph capture settings: a sampling interval, package exclude and include lists, a
 * JDBC call duration threshold, and raw-SQL and hotspot switches. The per-agent static factories
 * all go through getDefaultValueInternal, which starts each default at the minimum sampling rate
 * and the minimum JDBC duration with hotspots off. toString builds a summary from labels decoded
 * once in a static block.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.StringConstants;
import com.fenvetra.ee.util.collections.CollectionUtil;

@ProtoFile
public class CallGraphConfiguration implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    /**
     * Limits for samplingRateInMilliSeconds; the defaults built below start at the minimum of 10
     * ms.
     */
    @ProtoExclude
    public static final int MIN_SAMPLING_RATE = 10;
    @ProtoExclude
    public static final int MAX_SAMPLING_RATE = 60000;
    @ProtoExclude
    public static final int MIN_DURATION_FOR_JDBC_EXIT_CALLS = 10;
    @ProtoExclude
    public static final boolean DEFAULT_HOTSPOTS_ENABLED = false;

    
    @ProtoField(2)
    private int samplingRateInMilliSeconds;
    
    @ProtoField(3)
    private String[] excludedPackages;
    
    @ProtoField(4)
    private String[] includedPackages;
    
    @ProtoField(5)
    private int minDurationForJDBCCallsInMilliSeconds;
    
    @ProtoField(6)
    private boolean rawSQL;
    
    /**
     * Set from the constant, so instances from either constructor start with hotspots off until a
     * setter changes it.
     */
    @ProtoField(7)
    private boolean hotspotsEnabled = DEFAULT_HOTSPOTS_ENABLED;

    // Text pieces used by toString
    private static final String[] LABELS;

    static
    {
        // Filled once at class load; toString reads the table by index, so the order here fixes
        // which label precedes which value.
        String[] labels = new String[6];
        labels[0] = decode("");
        labels[1] = decode("");
        labels[2] = decode("");
        labels[3] = decode("");
        labels[4] = decode("");
        labels[5] = decode("");
        LABELS = labels;
    }

    // XOR-decodes an encoded string literal
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key cycles through five values by position, so index 7 uses the same key as
            // index 2, namely 18. XOR with the same key undoes itself, so applying this twice
            // returns the input.
            switch (index % 5)
            {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() returns the pooled canonical instance, so equal decoded labels share one String
        // object.
        return new String(chars).intern();
    }

    public CallGraphConfiguration()
    {
    }

    /**
     * Only the sampling rate and the two package lists are set here; the JDBC threshold stays 0,
     * rawSQL false and hotspots at the default false. The arrays are kept by reference.
     */
    public CallGraphConfiguration(int samplingRateInMilliSeconds, String[] excludedList, String[] includedList)
    {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
        this.excludedPackages = excludedList;
        this.includedPackages = includedList;
    }

    public static CallGraphConfiguration getJavaAgentDefaultValue()
    {
        // The Java agent excludes StringConstants.ALL_OPTION_NAMES and includes FLAG_OPTION_NAMES;
        // every other agent kind passes NO_NAMES for both lists.
        return getDefaultValueInternal(StringConstants.ALL_OPTION_NAMES, StringConstants.FLAG_OPTION_NAMES);
    }
    
    public static CallGraphConfiguration getDotNetAgentDefaultValue()
    {
        return getDefaultValueInternal(StringConstants.NO_NAMES, StringConstants.NO_NAMES);
    }
    
    public static CallGraphConfiguration getPhpAgentDefaultValue()
    {
        return getDefaultValueInternal(StringConstants.NO_NAMES, StringConstants.NO_NAMES);
    }
    
    public static CallGraphConfiguration getNodeJSAgentDefaultValue()
    {
        return getDefaultValueInternal(StringConstants.NO_NAMES, StringConstants.NO_NAMES);
    }
    
    public static CallGraphConfiguration getPythonAgentDefaultValue()
    {
        return getDefaultValueInternal(StringConstants.NO_NAMES, StringConstants.NO_NAMES);
    }   
    
    public static CallGraphConfiguration getRubyAgentDefaultValue()
    {
        return getDefaultValueInternal(StringConstants.NO_NAMES, StringConstants.NO_NAMES);
    } 

    private static CallGraphConfiguration getDefaultValueInternal(String[] excluded, String[] included)
    {
        // The StringConstants arrays are stored as given, so all defaults of one agent kind
        // reference the same array objects, and changing an element through one default changes it
        // for the rest.
        CallGraphConfiguration defaultValue = new CallGraphConfiguration();
        defaultValue.setSamplingRateInMilliSeconds(MIN_SAMPLING_RATE);
        defaultValue.setExcludedPackages(excluded);
        defaultValue.setIncludedPackages(included);
        defaultValue.setMinDurationForJDBCCallsInMilliSeconds(MIN_DURATION_FOR_JDBC_EXIT_CALLS);
        defaultValue.setHotspotsEnabled(DEFAULT_HOTSPOTS_ENABLED);
        return defaultValue;
    }

    
    public boolean isRawSQL()
    {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL)
    {
        this.rawSQL = rawSQL;
    }

    public int getSamplingRateInMilliSeconds()
    {
        return samplingRateInMilliSeconds;
    }

    public void setSamplingRateInMilliSeconds(int samplingRateInMilliSeconds)
    {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
    }

    public String[] getExcludedPackages()
    {
        return excludedPackages;
    }

    public void setExcludedPackages(String[] excludedPackages)
    {
        this.excludedPackages = excludedPackages;
    }

    public String[] getIncludedPackages()
    {
        return includedPackages;
    }

    public void setIncludedPackages(String[] includedPackages)
    {
        this.includedPackages = includedPackages;
    }

    public int getMinDurationForJDBCCallsInMilliSeconds()
    {
        return minDurationForJDBCCallsInMilliSeconds;
    }

    public void setMinDurationForJDBCCallsInMilliSeconds(int minDurationForJDBCCallsInMilliSeconds)
    {
        this.minDurationForJDBCCallsInMilliSeconds = minDurationForJDBCCallsInMilliSeconds;
    }
    
    public boolean isHotspotsEnabled()
    {
        return hotspotsEnabled;
    }

    public void setHotspotsEnabled(boolean hotspotsEnabled)
    {
        this.hotspotsEnabled = hotspotsEnabled;
    }

	@Override
	public String toString() {
		// Labels are used in the order 2, 1, 0, 3, 4, 5, each placed before the value it names.
		return LABELS[2] + samplingRateInMilliSeconds 
				+ LABELS[1] + CollectionUtil.arrayToString(excludedPackages) 
				+ LABELS[0] + CollectionUtil.arrayToString(includedPackages) 
				+ LABELS[3] + minDurationForJDBCCallsInMilliSeconds
				+ LABELS[4] + rawSQL 
				+ LABELS[5] + hotspotsEnabled + "";
	}
    
    
}
