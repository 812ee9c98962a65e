package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.LoaderProbe;

/**
 * The ASM side of the engine's class loader checks.
 */
public class AsmLoaderProbe implements LoaderProbe {
}
