/*
 * Hotspot interceptor, called at start and end with ids and the calling thread's BootHotspotData.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

public interface IHotspotInterceptor {
    int methodStart(int interceptorId, int traceId, BootHotspotData hotspotData);

    void methodEnd(int interceptorId, int traceId, BootHotspotData hotspotData);
}
