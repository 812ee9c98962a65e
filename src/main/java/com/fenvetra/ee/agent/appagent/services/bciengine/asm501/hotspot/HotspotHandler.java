/*
 * A BciMarker with no state or methods of its own; the engine passed to its constructor is not
 * stored.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciMarker;

public class HotspotHandler implements BciMarker {
    public HotspotHandler(BciEngine engine) {
    }
}
