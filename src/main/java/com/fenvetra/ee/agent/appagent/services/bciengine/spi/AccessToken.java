/*
 * Empty package-private type with no members; ConcurrentRegistry's non-private constructor takes
 * one of these as its parameter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

class AccessToken
{
}
