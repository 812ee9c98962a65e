package com.fenvetra.ee.agent.util;

/**
 * A set of strings compiled into a trie of sorted children.
 */
public abstract class PathTree {
    private static final TrieNode[] EMPTY = new TrieNode[0];

    protected final TrieNode root;

    protected PathTree(String[] paths) {
        // '\0' is only a placeholder for the root; every path is inserted below it before
        // compiling.
        TrieNode2 builder = new TrieNode2('\0');
        for (String path : paths) {
            builder.insert(path);
        }
        root = builder.compile();
    }

    static TrieNode[] getEmpty() {
        return EMPTY;
    }
}
