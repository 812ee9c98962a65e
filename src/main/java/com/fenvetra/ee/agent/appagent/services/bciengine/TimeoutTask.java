package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

/// Task that disables the target service when run
class TimeoutTask implements ScheduledTask {
    ///The service to disable
    final BciTransformationService stopTarget;

    TimeoutTask(BciTransformationService target) {
        stopTarget = target;
    }

    public void run() {
        stopTarget.setEnabled(false);
    }
}
