/*
 * Immutable trie node; ReversedStringSet binary-searches the children, so they must be sorted by
 * key.
 */
package com.fenvetra.ee.agent.util;

class TrieNode {
	
	final char key;
	final TrieNode[] children;
	final boolean terminal;
	
	TrieNode(char key, TrieNode[] children, boolean terminal){
		this.key = key;
		this.children = children;
		this.terminal = terminal;
	}

}
