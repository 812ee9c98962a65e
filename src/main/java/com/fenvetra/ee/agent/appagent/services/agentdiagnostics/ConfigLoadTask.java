/*
 * A scheduled task that, each time it runs, looks up the memory-tracking interceptor in the
 * fast-interceptor registry and has it write its collected data out through flushToFiles.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

class ConfigLoadTask
    implements ScheduledTask
    {
        final DiagnosticsConfigLoader loader;

        ConfigLoadTask(DiagnosticsConfigLoader loader)
        {
            super();
            this.loader = loader;
        }

        public void run()
        {
            // The lookup uses the static INTERCEPTOR_ID that the DiagnosticsConfigLoader
            // constructor sets when it binds the interceptor.
            MemoryTrackingInterceptor fastInterceptor = (MemoryTrackingInterceptor)FastInterceptorClassRegistryBoot.getFastInterceptorInstance(MemoryTrackingInterceptor.INTERCEPTOR_ID);
            fastInterceptor.flushToFiles();
        }
    }
