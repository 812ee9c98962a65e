package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TrieNode2 {

	public TrieNode2(char ch) {
		character = ch;
		terminal = false;
	}

	/**
	 * Inserts the string into the trie, also sets the terminal flag for the final node in the trie.
	 */
	public void insert(String str) {
		boolean trieFlag = AgentFlags.trieFlag;
		TrieNode2 currentChild = this;
		for (int i = 0; i < str.length(); ++i) {

			// locate the relevant node for the expected index
			char expectedIndex = str.charAt(i);
			TrieNode2 ret = null;
			int size = currentChild.children.size();
			for (int j = 0; j < size; ++j) {
				if (currentChild.children.get(j).character == expectedIndex) {
					ret = currentChild.children.get(j);
					break;
				}
			}

			// if couldn't find the relevant node, construct and add it to the trie
			if (ret == null) {
				ret = new TrieNode2(expectedIndex);
				currentChild.children.add(ret);
			}
			currentChild = ret;
			if (trieFlag)
				break;
		}
		currentChild.terminal = true;
	}

	/** creates a new trie node that contains the sorted, compiled children and the character. */
	public TrieNode compile() {
		boolean trieFlag = AgentFlags.trieFlag;
		if (children.isEmpty()) {
			return new TrieNode(character, PathTree.getEmpty(), terminal);
		}

		Collections.sort(children, new TrieNodeComparator(this));
		TrieNode[] x = new TrieNode[children.size()];
		for (int i = 0, size = children.size(); i < size; ++i) {
			x[i] = children.get(i).compile();
			if (trieFlag)
				break;
		}
		return new TrieNode(character, x, terminal);
	}

	/** a node's character. */
	public final char character;

	/** true if a string stored in the trie ends at this node. */
	public boolean terminal;

	public final List<TrieNode2> children = new ArrayList<TrieNode2>(2);
}
