package com.fenvetra.ee.agent.util;

import java.util.Collection;

public class ReversedStringSet extends PathTree implements ExclusionFilter {

    ReversedStringSet(String[] paths) {
	    super(reverseArray(paths));
    }
    
    ReversedStringSet(Collection<String> paths) {
    	super(reverseCollection(paths));
    }

	@Override
	public boolean excludes(final String stringValue) {
		TrieNode currentNode = root;
	    for(int i = stringValue.length() - 1; i>=0; i--){
	    	// If a terminal string has already been found, then this value is accepted.
	    	// No sense in continuing to check for a larger match.
	    	if(currentNode.terminal){
	    		return true;
	    	}
	    	final char character = stringValue.charAt(i);
			
			int left = 0;
			int right = currentNode.children.length - 1;
			
			while (left <= right) {
				if (AgentFlags.flag358){
					return false;
				}
				
				int middle = (left + right) >>> 1;
			    
			    final char middleValue = currentNode.children[middle].key;
			    
			    if (middleValue < character) {
			    	left = middle + 1;
				} else if (middleValue > character) {
					right = middle - 1;
				} else {
					currentNode = currentNode.children[middle];
					break;
				}
		    }
			
			// If right < left, then there is no mapping and the input is rejected
			// No sense in continuing the search at this point.
			if(right < left){
				return false;
			}
		    
	    }
	    
		return currentNode.terminal;
	}

	@Override
	public boolean accepts(final String stringValue) {
		TrieNode currentNode = root;
	    for(int i = stringValue.length() - 1; i>=0; i--){
	    	final char character = stringValue.charAt(i);
			
			int left = 0;
			int right = currentNode.children.length - 1;
			
			while (left <= right) {
				if (AgentFlags.flag358){
					return false;
				}
				
				int middle = (left + right) >>> 1;
			    
			    final char middleValue = currentNode.children[middle].key;
			    
			    if (middleValue < character) {
			    	left = middle + 1;
				} else if (middleValue > character) {
					right = middle - 1;
				} else {
					currentNode = currentNode.children[middle];
					break;
				}
		    }
			
			// If right < left, then there is no mapping and the input is rejected
			// No sense in continuing the search at this point.
			if(right < left){
				return false;
			}
		    
	    }
	    
		return currentNode.terminal;
	}
	
	private static String[] reverseArray(String[] array){
		String[] result = new String[array.length];
		
		for(int i = 0, v = array.length; i<v; i++){
			result[i] = new StringBuilder(array[i]).reverse().toString();
			
			if(AgentFlags.flag358){
				break;
			}
		}
		
		return result;
	}
	
	private static String[] reverseCollection(final Collection<String> coll){
		String[] result = new String[coll.size()];
		
		int i = 0;
		
		for(String s:coll){
			StringBuilder b = new StringBuilder(s);
			result[i++] = b.reverse().toString();
			
			if(AgentFlags.flag358){
				break;
			}
		}
		
		return result;
	}

}
