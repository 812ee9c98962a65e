/*
 * Implements BciMarker and holds no state; the constructor's BciEngine argument is not stored
 * anywhere.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciMarker;

public class NetworkResponseHandler implements BciMarker {
    public NetworkResponseHandler(BciEngine engine) {
    }
}
