/*
 * Empty package-private class that declares no fields, methods or constructors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

class BciUnusedHolder {
}
