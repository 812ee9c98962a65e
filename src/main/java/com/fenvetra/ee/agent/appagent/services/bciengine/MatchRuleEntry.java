/*
 * Holds a name paired with a POJO match type in two mutable fields, readable and replaceable
 * through getters and setters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

class MatchRuleEntry{
	private String name;
	private POJOMatchType matchType;
	
	public MatchRuleEntry(String name, POJOMatchType matchType){
		this.name = name;
		this.matchType = matchType;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public POJOMatchType getMatchType(){
		return matchType;
	}
	
	public void setMatchType(POJOMatchType matchType){
		this.matchType = matchType;
	}
	
	/**
	 * The two values are concatenated with no separator, and string concatenation renders a null
	 * name or match type as "null".
	 */
	public String toString(){
		return name + matchType;
	}
}
