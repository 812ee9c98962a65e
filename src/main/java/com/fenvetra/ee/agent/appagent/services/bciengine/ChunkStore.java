package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogger3;

/**
 * Writes the engine's records of rewritten classes to its log file.
 */
public class ChunkStore {
    private final AgentLogger3 writer;

    public ChunkStore(AgentLogger3 writer) {
        this.writer = writer;
    }

    public void add(String record) {
        // With no writer, records are dropped, so the store works without a log file.
        if (writer != null) {
            writer.log(record);
        }
    }
}
