package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

/// Scheduled task that lets the owning class cache expire idle entries
class BootstrapRefreshTask implements ScheduledTask {

    ///The cache this task maintains
    final TransformationTracer cacheOwner;

    BootstrapRefreshTask(TransformationTracer owner) {
        cacheOwner = owner;
    }

    public void run() {
        cacheOwner.expireCache();
    }
}
