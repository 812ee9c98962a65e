package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * Per-thread hotspot state read by the hotspot delegator: by thread id below the table's size, else thread-local.
 */
public class BootHotspotData {
    public static BootHotspotData[] hotspots = new BootHotspotData[0];
    public static final ThreadLocal<BootHotspotData> hotspotThreadLocal = new ThreadLocal<BootHotspotData>();
    public static int maxDepth;

    public int btId = -1;
    public boolean corrupted;
    public boolean hotspotStackLocked;
    public int stackPtr;
}
