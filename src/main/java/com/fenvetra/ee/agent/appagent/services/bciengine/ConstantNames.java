package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.reflect.Field;

/**
 * Holds numeric message codes; {@link #DEFAULT} names the codes declared here.
 */
public interface ConstantNames {
    /**
     * getFields lists public fields only. Every interface field is public, so each constant
     * declared here is listed.
     */
    NameResolver DEFAULT = new ConstantNameResolver() {
        protected Field[] declaredConstantFields() {
            return ConstantNames.class.getFields();
        }
    };
}
