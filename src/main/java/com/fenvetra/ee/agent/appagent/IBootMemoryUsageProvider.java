package com.fenvetra.ee.agent.appagent;

public interface IBootMemoryUsageProvider {
}
