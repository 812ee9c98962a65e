/*
 * Represents a custom match point: a business transaction name paired with an IMatchPointRule,
 * plus an entry point type, agent type, attached entity and some deprecated flags. getName and
 * setName read and write the same field as the business transaction name, so equals and hashCode
 * both depend only on that name and the rule. deepCopy fills an instance the caller already has
 * and sets its application component id to 0. toDTO builds a new instance that keeps the
 * application component id but leaves background and the rule string at their defaults. An id of
 * -1 marks a definition as local to an agent.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AAppComponentConfigObject;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

@ProtoFile(fileName = "TransactionMonitor.proto")
public class CustomMatchPointDefinition extends AAppComponentConfigObject implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1;
      
    @Deprecated
    @ProtoExclude
    private transient String matchRuleString;
    
    @ProtoField(2)
    private String businessTransactionName;
    
    @ProtoExclude
    private IMatchPointRule matchPointRule;
    
    @ProtoField(5)
    @Deprecated
    private boolean background;
    
    @ProtoField(6)
    @Deprecated
    private boolean enabled;
    
    @ProtoExclude
    private AgentType agentType;
    
    @ProtoExclude
    private EntityDefinition attachedEntity;
    
    @ProtoField(4)
    private TransactionEntryPointType entryPointType;
    
    @Deprecated
    public boolean isEnabled()
    {
        return enabled;
    }
    
    @Deprecated
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * Leaves every field at its default: the name, rule, entry point type, agent type and attached
     * entity are null and both flags are false.
     */
    public CustomMatchPointDefinition()
    {
    }
    
    public CustomMatchPointDefinition(String businessTransactionName)
    {
        this.businessTransactionName = businessTransactionName;
    }
    
    /**
     * Sets the two values that decide equality, so two instances built with equal arguments
     * compare equal.
     */
    public CustomMatchPointDefinition(String businessTransactionName, IMatchPointRule matchPointRule)
    {
        this.businessTransactionName = businessTransactionName;
        this.matchPointRule = matchPointRule;
    }

    public TransactionEntryPointType getEntryPointType()
    {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType)
    {
        this.entryPointType = entryPointType;
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomMatchPointDefinition)) return false;

        CustomMatchPointDefinition that = (CustomMatchPointDefinition) o;
        
        IMatchPointRule thatCMPRule = that.getMatchPointRule();
        String thatCMPName = that.getName();
        if (getName() != null) {
            if (!getName().equals(thatCMPName)) {
                return false;
            }
        } else {
            if (thatCMPName != null) {
                return false;
            }
        }

        if (this.matchPointRule != null) {
            // When this rule is non-null the outcome is whatever the rule's own equals returns, so
            // symmetry of this method depends on IMatchPointRule's equals.
            return matchPointRule.equals(thatCMPRule);
        } else {
            if (thatCMPRule != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;

        if (businessTransactionName != null) {
            result = 37 * result
                    + businessTransactionName.hashCode();
        }

        if (matchPointRule != null) {
            result = 37 * result
                    + matchPointRule.hashCode();
        }

        return result;
    }

    public boolean isLocalToAgent()
    {
        // -1 is the marker written by setLocalToAgent; any other id, including 0, counts as not
        // local.
        return getId() == -1L;
    }
    
    public void setLocalToAgent()
    {
        setId(-1L);
    }

    /**
     * super.deepCopy runs first and the application component id is then forced to 0, so the 0
     * holds no matter what the superclass step copied. The copy gets the entry point type, rule
     * string, name, both deprecated flags and the same rule object.
     */
    public void deepCopy(CustomMatchPointDefinition result) {
        super.deepCopy(result);
        result.setApplicationComponentId(0L);

        result.setEntryPointType(this.entryPointType);
        result.setMatchRuleString(this.matchRuleString);
        result.setBusinessTransactionName(this.businessTransactionName);
        result.setBackground(this.background);
        result.setEnabled(this.enabled);
        result.setMatchPointRule(this.matchPointRule);
    }

    /**
     * Builds a fresh instance rather than filling one, copying agent type, enabled flag, attached
     * entity, entry point type, name, rule and application component id. setName and
     * setBusinessTransactionName write the same field from the same source, so their order does
     * not matter.
     */
    public CustomMatchPointDefinition toDTO() {
        CustomMatchPointDefinition dto = new CustomMatchPointDefinition();
        dto.setAgentType(agentType);
        dto.setEnabled(enabled);
        dto.setAttachedEntity(attachedEntity);
        dto.setEntryPointType(entryPointType);
        dto.setName(getName());
        dto.setBusinessTransactionName(businessTransactionName);
        dto.setMatchPointRule(matchPointRule);
        dto.setApplicationComponentId(getApplicationComponentId());
        return dto;
    }
    
    @Deprecated
    public String getMatchRuleAsString()
    {
        return matchRuleString;
    }
      
    @Deprecated
    public void setMatchRuleString(String matchRuleString)
    {
        this.matchRuleString = matchRuleString;
    }

    public String getBusinessTransactionName()
    {
        return businessTransactionName;
    }

    public void setBusinessTransactionName(String businessTransactionName)
    {
        this.businessTransactionName = businessTransactionName;
    }
    
    @Override
    public void setName(String name)
    {
        this.businessTransactionName = name;
    }

    @Override
    public String getName()
    {
        return this.businessTransactionName;
    }

    public IMatchPointRule getMatchPointRule()
    {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule)
    {
        this.matchPointRule = matchPointRule;
    }

    @Deprecated
    public boolean isBackground()
    {
        return background;
    }

    @Deprecated
    public void setBackground(boolean background)
    {
        this.background = background;
    }
    
    public EntityDefinition getAttachedEntity()
    {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity)
    {
        this.attachedEntity = attachedEntity;
    }

    public AgentType getAgentType()
    {
        return agentType;
    }

    public void setAgentType(AgentType agentType)
    {
        this.agentType = agentType;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder()
                .append(customMatchPointLabels[3]).append(businessTransactionName).append('\'')
                .append(customMatchPointLabels[6]).append(matchPointRule)
                .append(customMatchPointLabels[5]).append(entryPointType)
                .append(customMatchPointLabels[7]).append(background)
                .append(customMatchPointLabels[4]).append(enabled)
                .append(customMatchPointLabels[1]).append(attachedEntity)
                .append(customMatchPointLabels[0]).append(agentType)
                .append(customMatchPointLabels[2]).append(matchRuleString).append('\'')
                .append('}')
                .toString();
    }
    /**
     * Filled once by the static initializer below and read only by toString.
     */
    private static final String[] customMatchPointLabels;
    // Decodes the XOR-encoded labels used by toString().
    static {
        // Eight slots, one for each label index used in toString.
        String[] strings = new String[8];
        {
            char[] chars = "".toCharArray();
            // The key character depends on the position modulo 5, so positions 0, 5 and 10 use the
            // same key, positions 1, 6 and 11 use the next, and so on.
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break; 
                    default:
                        chars[i] ^= '\022';
                }
            // intern returns the JVM's canonical String instance for this text.
            strings[0] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[1] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[2] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[3] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[4] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[5] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[6] = (new String(chars)).intern();
        }
        {
            char[] chars = "".toCharArray();
            for(int i = 0, len = chars.length; i < len; i++)
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '7';
                        break;
                    case 1:
                        chars[i] ^= 'l';
                        break;
                    case 2:
                        chars[i] ^= '\\';
                        break;
                    case 3:
                        chars[i] ^= '=';
                        break;
                    default:
                        chars[i] ^= '\022';
                }
            strings[7] = (new String(chars)).intern();
        }
        // Published only after all eight slots are filled, so toString never sees a partly built
        // table.
        customMatchPointLabels = strings;
    }
}
