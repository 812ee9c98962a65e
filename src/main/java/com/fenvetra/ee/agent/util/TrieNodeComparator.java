/*
 * Orders trie nodes by ascending character; subtracting two chars cannot overflow, because both
 * lie in 0 to 65535.
 */
package com.fenvetra.ee.agent.util;

import java.util.Comparator;

class TrieNodeComparator implements Comparator<TrieNode2> {
	TrieNodeComparator(TrieNode2 node) {
		this.node = node;
	}

	@Override
	public int compare(TrieNode2 o1, TrieNode2 o2) {
		return o1.character - o2.character;
	}

	final TrieNode2 node;
}
