package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;

/**
 * Defines a condition to look at to determine whether the BT
 * should discover a specific type of backend call
 * 
 *
 */
@ProtoFile(fileName = "TransactionMonitor.proto")
public class BackendDiscoveryCondition extends APersistentObject
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;
    
    @ProtoField(2)
    private String identityName;
    
    @ProtoField(3)
    private StringMatch match;

    private static final String[] LABELS;

    static
    {
        LABELS = new String[] {
            decode(""),
            decode("")
        };
    }

    // Reverses the per-position XOR applied to the embedded text
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * No-arg constructor
     */
    public BackendDiscoveryCondition()
    {
        
    }
    
    /**
     * Convenience constructor
     * @param identityName
     * @param match
     */
    public BackendDiscoveryCondition(String identityName, StringMatch match)
    {
        this.identityName = identityName;
        this.match = match;
    }

    /**
     * @return the identityName
     */
    public String getIdentityName()
    {
        return identityName;
    }

    /**
     * @param identityName the identityName to set
     */
    public void setIdentityName(String identityName)
    {
        this.identityName = identityName;
    }

    /**
     * @return the match
     */
    public StringMatch getMatch()
    {
        return match;
    }

    /**
     * @param match the match to set
     */
    public void setMatch(StringMatch match)
    {
        this.match = match;
    }
    
    public void deepCopy(BackendDiscoveryCondition backendDiscoveryCondition)
    {
        backendDiscoveryCondition.setIdentityName(identityName);
        backendDiscoveryCondition.setMatch(match.deepCopy());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return LABELS[0] + identityName + LABELS[1] + match.toString();
    }
    
    
}
