package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.HashMap;

/**
 * Named values carried with inlined code.
 */
public class AttributeMap extends HashMap<String, Object> {
    /**
     * HashMap is Serializable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;
}
