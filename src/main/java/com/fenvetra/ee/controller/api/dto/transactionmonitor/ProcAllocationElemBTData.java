/*
 * Plain mutable holder for an id, a snapshot GUID string, a count and a total size, with no checks
 * in its setters; it is excluded from proto fields and marked with CopyHint enabled.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.CopyHint;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@ProtoExclude
@CopyHint(enabled=true)
public class ProcAllocationElemBTData implements SingularitySerializable{
	private static final long	serialVersionUID	= 1L;
	
	private long btID;
	private String btSnapGUID;
	private int count;
	private long totalSize;
	
	
	public long getBtID() {
		return btID;
	}
	public void setBtID(long btID) {
		this.btID = btID;
	}
	public String getBtSnapGUID() {
		return btSnapGUID;
	}
	public void setBtSnapGUID(String btSnapGUID) {
		this.btSnapGUID = btSnapGUID;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	
	
}
