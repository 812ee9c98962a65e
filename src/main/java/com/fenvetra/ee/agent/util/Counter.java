/*
 * Plain, unsynchronized int holder with get, increment, decrement and set operations named like
 * those of the atomic counters.
 */
package com.fenvetra.ee.agent.util;

public final class Counter {
	
	private int value;

	public Counter(int value) {
	    this.value = value;
    }
	
	public int getValue() {
		return value;
	}
	
	public void increment(){
		value+=1;
	}
	
	public int incrementAndGet(){
		return ++value;
	}
	
	public int getAndIncrement(){
		return value++;
	}
	
	public int decrementAndGet(){
		return --value;
	}
	
	public int getAndDecrement(){
		return value--;
	}
	
	public int getAndSet(int newValue){
		boolean flag43 = AgentFlags.flag348;
		int oldValue = value;
		value = newValue;
		
		if (AgentFlags.flag1){
			AgentFlags.flag348 = !flag43;
		}
		
		return oldValue;
	}
	
	/**
	 * Equality and hash code follow the current value, so a counter changed while held in a
	 * hash-based collection is no longer found under its old slot.
	 */
	@Override
	public boolean equals(Object o){
		if(o == null || !(o instanceof Counter)){
			return false;
		}
		Counter oCounter = (Counter)o;
		return value == oCounter.value;
	}
	
	@Override
	public int hashCode(){
		return value;
	}
	
	@Override
	public String toString(){
		return String.valueOf(value);
	}

}
