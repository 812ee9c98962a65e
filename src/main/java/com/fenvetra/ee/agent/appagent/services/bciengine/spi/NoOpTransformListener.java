/*
 * TransformListener whose before and after callbacks ignore their arguments and do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

class NoOpTransformListener implements TransformListener {

    public void beforeTransform(String className, ClassLoader loader, InstrumentationRule rule) {
    }

    public void afterTransform(String className, ClassLoader loader, InstrumentationRule rule) {
    }
}
