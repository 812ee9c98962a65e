/*
 * Mutable request bean for a browse: a match type and target class name, a package filter and a
 * flag for all instrumented classes. The fields are independent; nothing here decides which of
 * them wins when the flag is set.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** What the class browser is asked to list. */
public class ClassMethodBrowserConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private POJOMatchType matchType;
    private String targetClassName;
    /**
     * A StringMatch, so the filter can be exact, prefix, suffix, contains or whole-string regex;
     * StringMatch.ALWAYS_MATCH accepts every package name.
     */
    private StringMatch packageFilter;
    private boolean allInstrumentedClasses;

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

    public StringMatch getPackageFilter() {
        return packageFilter;
    }

    public void setPackageFilter(StringMatch packageFilter) {
        this.packageFilter = packageFilter;
    }

    public boolean isAllInstrumentedClasses() {
        return allInstrumentedClasses;
    }

    public void setAllInstrumentedClasses(boolean allInstrumentedClasses) {
        this.allInstrumentedClasses = allInstrumentedClasses;
    }
}
