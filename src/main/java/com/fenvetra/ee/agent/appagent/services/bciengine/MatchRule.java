/*
 * Groups a POJO match type, a text pattern and an enabled flag as private fields.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class MatchRule {

    private POJOMatchType matchType;
    private String pattern;
    private boolean enabled;

}
