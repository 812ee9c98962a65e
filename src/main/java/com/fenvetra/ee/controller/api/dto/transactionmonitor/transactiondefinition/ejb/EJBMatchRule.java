/*
 * Describes an EJB match point rule as a bean of optional criteria: a bean type, string matches on
 * bean name, business interface, superclass and class name, and an array of method matches. equals
 * and hashCode cover all six criteria, and toString prints four. hashCode flips AgentFlags.toggled
 * whenever matchRuleCounter is nonzero, and toString adds one to matchRuleCounter whenever toggled
 * is set, so both change shared state.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;

public class EJBMatchRule extends IMatchPointRule
{
    private static final long serialVersionUID = -2388251506383202957L;

    private EJBType ejbType;
    private StringMatch ejbName;
    private StringMatch businessIntf;
    private StringMatch extendsFromClass;
    private StringMatch className;
    private StringMatch[] methodMatchData;

    /**
     * Labels that toString writes before each value, read in the order 4, 2, 0, 3, 1.
     */
    private static final String[] decodedStrings = new String[]{
    	"".intern(),
    	"".intern(),
        "".intern(),
        "".intern(),
        "".intern()
    };

    public EJBType getEjbType()
    {
        return ejbType;
    }

    public void setEjbType(EJBType ejbType)
    {
        this.ejbType = ejbType;
    }

    public StringMatch getEjbName()
    {
        return ejbName;
    }

    public void setEjbName(StringMatch ejbName)
    {
        this.ejbName = ejbName;
    }

    public StringMatch getBusinessIntf()
    {
        return businessIntf;
    }

    public void setBusinessIntf(StringMatch businessIntf)
    {
        this.businessIntf = businessIntf;
    }

    public StringMatch getExtendsFromClass()
    {
        return extendsFromClass;
    }

    public void setExtendsFromClass(StringMatch extendsFromClass)
    {
        this.extendsFromClass = extendsFromClass;
    }

    public StringMatch getClassName()
    {
        return className;
    }

    public void setClassName(StringMatch className)
    {
        this.className = className;
    }

    public StringMatch[] getMethodMatchData()
    {
        return methodMatchData;
    }

    /**
     * Stores the caller's array itself, so later changes to its elements change this rule's
     * equality and hash.
     */
    public void setMethodMatchData(StringMatch[] methodMatchData)
    {
        this.methodMatchData = methodMatchData;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof EJBMatchRule))
        {
            return false;
        }

        EJBMatchRule otherAsEJBMatchRule = (EJBMatchRule) other;
        // Compares ejbType by reference and hands the five string criteria to
        // StringMatch.safeEquals; fields from IMatchPointRule are not compared.
        return (StringMatch.safeEquals(otherAsEJBMatchRule.ejbName, this.ejbName)) &&
                (otherAsEJBMatchRule.ejbType == this.ejbType) &&
                (StringMatch.safeEquals(otherAsEJBMatchRule.businessIntf, this.businessIntf)) &&
                (StringMatch.safeEquals(otherAsEJBMatchRule.extendsFromClass, this.extendsFromClass)) &&
                (StringMatch.safeEquals(otherAsEJBMatchRule.className, this.className)) &&
                (StringMatch.safeEquals(otherAsEJBMatchRule.methodMatchData, this.methodMatchData));
    }

    @Override
    public int hashCode()
    {
        int counter = AgentFlags.matchRuleCounter;
    	// Folds the fields in order with a multiplier of 31, using 0 for null: with only ejbType
    	// set, hashing to h, res is 961h here and 31^5 h, or 28629151h, after the three later
    	// steps, wrapping on int overflow.
    	int res = 31 * (31 * (ejbType != null ? ejbType.hashCode() : 0) + (ejbName != null ? ejbName.hashCode() : 0)) + (businessIntf != null ? businessIntf.hashCode() : 0);

    	res = 31 * res + (extendsFromClass != null ?extendsFromClass.hashCode() : 0);

    	res = 31 * res + (className != null ?className.hashCode() : 0);

        res = 31 * res + (methodMatchData != null ? Arrays.hashCode(methodMatchData) : 0);
    	// The counter was read on entry, so every call made while it is nonzero flips toggled.
    	if (counter != 0)
        {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    	return res;
    }

    @Override
    public String toString()
    {
        int counter = AgentFlags.matchRuleCounter;

        StringBuilder builder = new StringBuilder();
        // ejbType and methodMatchData are not printed, and a null field is appended as the text
        // null.
        builder.append(decodedStrings[4]);
        builder.append(decodedStrings[2]).append(ejbName);
        builder.append(decodedStrings[0]).append(className);
        builder.append(decodedStrings[3]).append(businessIntf);
        builder.append(decodedStrings[1]).append(extendsFromClass);

        String s =  builder.toString();
        if (AgentFlags.toggled)
        {
            counter++;
            AgentFlags.matchRuleCounter = counter;
        }
        return s;
    }
}
