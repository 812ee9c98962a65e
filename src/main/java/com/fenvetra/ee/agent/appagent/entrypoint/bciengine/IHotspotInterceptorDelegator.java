/*
 * Hotspot delegator whose begin and end calls carry ids and the invoked class and method names;
 * OnHotspotBeginExt also returns an int.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IHotspotInterceptorDelegator extends IBaseMethodInterceptorDelegator {
    void OnHotspotBegin(int interceptorId, int traceId, String invokedObjClassName, String methodName);

    int OnHotspotBeginExt(int interceptorId, int traceId, String invokedObjClassName, String methodName);

    void OnHotspotEnd(int interceptorId, int traceId, String invokedObjClassName, String methodName);

    void bindInterceptor(IHotspotInterceptor interceptor);
}
