package com.fenvetra.ee.agent.util;

// An int value and the index it stands at.
final class IntPair {
    int first;
    int second;
}
