package com.fenvetra.ee.agent.util;

// What a derived IntFilter2 was built from.
interface AbstractIndexSet {
}
