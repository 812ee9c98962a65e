/*
 * Holds the naming settings used for discovery: a naming scheme type string and an array of
 * name-value properties. The constructor, getter and setter all store or return the same array,
 * with no copy made in this class. toString prints the scheme type and the properties, the latter
 * formatted by CollectionUtil.arrayToString, between labels taken from a static table. The static
 * initializer builds that table and the public PHP_VIRTUAL_HOST_ENABLED constant.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

@ProtoFile(fileName = "TransactionMonitor.proto")
public class DiscoveryNamingConfig implements SingularitySerializable
{
    @ProtoField(2)
    private String namingSchemeType;

    @ProtoField(3)
    private NameValuePair properties[];

    public DiscoveryNamingConfig()
    {
    }

    /**
     * Because properties is varargs, calling with only a scheme type stores an empty array rather
     * than null, while the no-argument constructor leaves it null.
     */
    public DiscoveryNamingConfig(String namingSchemeType, NameValuePair... properties)
    {
        this.namingSchemeType = namingSchemeType;
        this.properties = properties;
    }

    public String getNamingSchemeType()
    {
        return namingSchemeType;
    }

    public void setNamingSchemeType(String namingSchemeType)
    {
        this.namingSchemeType = namingSchemeType;
    }

    public NameValuePair[] getProperties()
    {
        return properties;
    }

    public void setProperties(NameValuePair[] properties)
    {
        this.properties = properties;
    }

    @Override
    public String toString()
    {
        // The output is label 0 followed by label 2 with the scheme type and a closing quote, then
        // label 1 with the properties, and finally '}'.
        StringBuilder sb = new StringBuilder();
        sb.append(discoveryNamingLabels[0]);
        sb.append(discoveryNamingLabels[2]).append(namingSchemeType).append('\'');
        sb.append(discoveryNamingLabels[1]).append(CollectionUtil.arrayToString(properties));
        sb.append('}');
        return sb.toString();
    }

    @ProtoExclude
    private static final long serialVersionUID = 1;

    @ProtoExclude
    public static final String PHP_VIRTUAL_HOST_ENABLED;
    private static final String[] discoveryNamingLabels;
    // Decodes the XOR-encoded constant and the labels used by toString().
    static {
        // Three label slots; the constant above is built in the first block and stored separately.
        String[] array = new String[3];
        {
            char[] chars = "".toCharArray();
            // The key is picked by position modulo 5 from five numeric values that differ from
            // those in CustomMatchPointDefinition, so positions 0, 5 and 10 share a key.
            for (int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= 28;
                        break;
                    case 1:
                        chars[i] ^= 91;
                        break;
                    case 2:
                        chars[i] ^= 69;
                        break;
                    case 3:
                        chars[i] ^= 18;
                        break;
                    default:
                        chars[i] ^= 122;
                }
            PHP_VIRTUAL_HOST_ENABLED = new java.lang.String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= 28;
                        break;
                    case 1:
                        chars[i] ^= 91;
                        break;
                    case 2:
                        chars[i] ^= 69;
                        break;
                    case 3:
                        chars[i] ^= 18;
                        break;
                    default:
                        chars[i] ^= 122;
                }
            array[0] = new java.lang.String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= 28;
                        break;
                    case 1:
                        chars[i] ^= 91;
                        break;
                    case 2:
                        chars[i] ^= 69;
                        break;
                    case 3:
                        chars[i] ^= 18;
                        break;
                    default:
                        chars[i] ^= 122;
                }
            array[1] = new java.lang.String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= 28;
                        break;
                    case 1:
                        chars[i] ^= 91;
                        break;
                    case 2:
                        chars[i] ^= 69;
                        break;
                    case 3:
                        chars[i] ^= 18;
                        break;
                    default:
                        chars[i] ^= 122;
                }
            array[2] = new java.lang.String(chars).intern();
        }
        // Assigned after all three slots are filled, so toString reads a complete table.
        discoveryNamingLabels = array;
    }
}
