/*
 * Wraps a DOM Element so it can be passed where a Marker is expected; the constructor also flips
 * AgentFlags.elementFlag when AgentFlags.mainFlag is set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;

public class ElementWrapper implements com.fenvetra.ee.agent.appagent.services.bciengine.spi.Marker {
    /**
     * Final and set once, so getElement always returns the element given to the constructor.
     */
    private final Element element;

    public ElementWrapper(Element element) {
        boolean elementFlag = AgentFlags.elementFlag;
        this.element = element;
        if (AgentFlags.mainFlag) {
            AgentFlags.elementFlag = !elementFlag;
        }
    }

    public Element getElement() {
        return element;
    }
}
