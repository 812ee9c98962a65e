package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformer;

/**
 * The ASM class transformation; the rewriting itself is done by {@link AsmBciTransformer}.
 */
public class AsmClassTransformer implements ClassTransformer {
}
