/*
 * Pairs a numeric id with an array of GUID strings through plain getters and setters, and exposes
 * the shared ALL_OTHER_CALLS constant; every field is excluded from proto output.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@ProtoExclude
public class ProcCallElementBTDataSummary implements SingularitySerializable{
	@ProtoExclude
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Computed once at class load by XOR-ing each character with a key repeating every five
	 * positions, then interned so equal strings share one instance.
	 */
	@ProtoExclude
	public static final String ALL_OTHER_CALLS;
	static{
		char[] encryptedValue="".toCharArray();
		for(int ind=0;ind<encryptedValue.length;ind++) {
			int key;
			switch (ind % 5) {
				case 0: key = 71; break;
				case 1: key = 51; break;
				case 2: key = 92; break;
				case 3: key = 107; break;
				default: key = 67; break;
			}
			encryptedValue[ind]^=key;
		}
		ALL_OTHER_CALLS = new String(encryptedValue).intern();
	}
	
	@ProtoExclude
	private long btId;
	@ProtoExclude
	private String[] guidArr;
	
	
	/**
	 * @return the btId
	 */
	public long getBtId() {
		return btId;
	}
	/**
	 * @param btId the btId to set
	 */
	public void setBtId(long btId) {
		this.btId = btId;
	}
	/**
	 * @return the guidArr
	 */
	public String[] getGuidArr() {
		return guidArr;
	}
	/**
	 * @param guidArr the guidArr to set
	 */
	public void setGuidArr(String[] guidArr) {
		// Keeps the caller's array itself, so later changes to it show through getGuidArr.
		this.guidArr = guidArr;
	}
		
}
