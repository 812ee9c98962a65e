package com.fenvetra.ee.agent.util.debug;

/**
 * The code sections MethodTimer can time.
 */
public enum MethodTimer$Id
{
	EUMReadHeader,
	EUMOnTxBegin,
	EUMWatchCheck
}
