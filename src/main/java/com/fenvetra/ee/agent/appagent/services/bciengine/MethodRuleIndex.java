package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/// Index of class/method pairs with their line ranges and interceptor descriptions
public class MethodRuleIndex {
    ///Entries are mapped to themselves so a lookup returns the stored instance
    private final Map<MethodLineInfo, MethodLineInfo> methodMap = new HashMap<>();

    /// This method is used to register a new Method Node for a given class
    /// @param className ClassName to which new Method needs to be added
    /// @param methodName Name of the new method to add
    public void addMethod(String className, String methodName) {
        this.getOrCreate(className, methodName);
    }

    private MethodLineInfo getOrCreate(String className, String methodName) {
        MethodLineInfo methodKey = new MethodLineInfo(this, className, methodName);
        MethodLineInfo mProps = this.methodMap.get(methodKey);
        if (mProps == null) {
            this.methodMap.put(methodKey, methodKey);
            mProps = methodKey;
        }

        return mProps;
    }

    public boolean containsMethod(String className, String methodName) {
        return this.find(className, methodName) != null;
    }

    /// Looks up the entry for the given class name and method name, or null if there is none
    /// @param cName Class name
    /// @param methodName Method name
    private MethodLineInfo find(String cName, String methodName) {
        MethodLineInfo props = new MethodLineInfo(this, cName, methodName);
        return this.methodMap.get(props);
    }

    /// This method is used to register a new Method Node with starting and end line number for a given class
    /// @param className ClassName to which new Method needs to be added
    /// @param methodName Name of the new method to add
    public void setLimits(String className, String methodName, int from, int to) {
        this.getOrCreate(className, methodName).addLineRange(from, to);
    }

    /// This method is used to check if limits set previously
    /// @param className ClassName in which the method is being checked
    /// @param methodName Name of the method to check
    /// @param lineNumber Line number to check
    public boolean isAllowed(String className, String methodName, int lineNumber) {
        boolean allowed = false;
        MethodLineInfo tProps = this.find(className, methodName);
        if (tProps != null) {
            allowed = tProps.containsLine(lineNumber);
        }

        return allowed;
    }

    /// This method is used to return size of the map
    public int size() {
        return this.methodMap.size();
    }

    /// Returns every registered class name and method name pair
    /// @return String[][] All the registered methods
    public String[][] describeAll() {
        int flag = AgentFlags.setting57;
        String[][] allMethods = new String[this.methodMap.size()][];
        int tindex = 0;
        Iterator<MethodLineInfo> iterator = this.methodMap.keySet().iterator();

        while (iterator.hasNext()) {
            MethodLineInfo item = iterator.next();
            allMethods[tindex] = new String[2];
            allMethods[tindex][0] = MethodLineInfo.getClassName(item);
            allMethods[tindex][1] = MethodLineInfo.getMethodName(item);
            ++tindex;
            if (flag != 0) {
                break;
            }
        }

        return allMethods;
    }

    public String[] getEntries(String className, String methodName) {
        String[] extraNames = null;
        MethodLineInfo props = this.find(className, methodName);
        if (props != null) {
            extraNames = props.getExtraNames();
        }

        return extraNames;
    }

    /// Records the description of every interceptor referenced by the given bindings
    /// on the entry for the method.
    /// @param className ClassName in which the method is being checked
    /// @param methodName Name of the method to check
    /// @param rBindings The interceptor binding.
    public void addInterceptors(String className, String methodName, InterceptorBinding[] rBindings) {
        int flag = AgentFlags.setting57;
        MethodLineInfo props = this.getOrCreate(className, methodName);
        if (props != null) {
            InterceptorBinding[] bindings = rBindings;
            int bindingCount = rBindings.length;

            for (int bindingIndex = 0; bindingIndex < bindingCount; ++bindingIndex) {
                InterceptorBinding b = bindings[bindingIndex];
                InstrumentationRule[] rules = b.getRules();
                if (rules != null) {
                    InstrumentationRule[] ruleArray = rules;
                    int ruleCount = rules.length;

                    for (int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
                        InstrumentationRule r = ruleArray[ruleIndex];
                        props.addExtraName(InterceptorClassRegistryBoot.getInterceptorDescription(r.getInterceptorClass()));
                        if (flag != 0) {
                            break;
                        }
                    }
                }

                if (flag != 0) {
                    break;
                }
            }
        }

    }
}
