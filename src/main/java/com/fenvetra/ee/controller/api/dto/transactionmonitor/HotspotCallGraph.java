/*
 * Rebuilds a call tree from parallel arrays where entry i has a transformation id, start time and
 * end time, counting only the first dataPtr entries. addTransformationIdInfo fills the
 * id-to-ResolvedCall map kept in transformationIdDetails, and createCallElementTree reads it to
 * name each node, attaches snapshot exit calls that match the entry, and nests the run of
 * following entries whose end times do not pass the entry's own.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.HashMap;
import java.util.Map;

@ProtoExclude
public class HotspotCallGraph implements SingularitySerializable {



    @ProtoExclude
    private static final long serialVersionUID = 1L;

    public HotspotCallGraph() {
        dataPtr = 0;
        snapshotExitCalls = null;
        transformationIdDetails = null;
    }

    public HotspotCallGraph(int[] transformationIds, int[] startTimes, int[] endTimes, int dataPtr, SnapshotExitCall[] snapshotExitCalls) {
        this.transformationIds = transformationIds;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.dataPtr = dataPtr;
        this.snapshotExitCalls = snapshotExitCalls;
    }

    @ProtoField(3)
    private int[] transformationIds;
    @ProtoField(4)
    private int[] startTimes;
    @ProtoField(5)
    private int[] endTimes;
    @ProtoField(6)
    private int dataPtr = 0;
    @Deprecated
    @ProtoField(7)
    private short[] indicesStack;
    @ProtoField(10)
    private SnapshotExitCall[] snapshotExitCalls = null;

    @ProtoExclude
    private Object transformationIdDetails = null;

    public int[] getTransformationIds() {
        return transformationIds;
    }

    public void setTransformationIds(int[] transformationIds) {
        this.transformationIds = transformationIds;
    }

    public int[] getStartTimes() {
        return startTimes;
    }

    public void setStartTimes(int[] startTimes) {
        this.startTimes = startTimes;
    }

    public int[] getEndTimes() {
        return endTimes;
    }

    public void setEndTimes(int[] endTimes) {
        this.endTimes = endTimes;
    }

    public int getDataPtr() {
        return dataPtr;
    }

    public void setDataPtr(int dataPtr) {
        this.dataPtr = dataPtr;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    @Deprecated
    public short[] getIndicesStack() {
        return indicesStack;
    }

    @Deprecated
    public void setIndicesStack(short[] indicesStack) {
        this.indicesStack = indicesStack;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public Object getTransformationIdDetails() {
        return transformationIdDetails;
    }

    public void setTransformationIdDetails(Object transformationIdDetails) {
        this.transformationIdDetails = transformationIdDetails;
    }

    /**
     * Builds the node for entry i and, recursively, its subtree. On return the node's line number
     * holds the index just past the subtree, which the parent reads to jump to its next child and
     * then resets to -1; the top-level caller also gets that index. Example with dataPtr 3 and
     * endTimes [10, 5, 8]: from 0 no later end exceeds 10, so entries 1 and 2 lie under it; entry
     * 1 stops at 2 because 8 > 5, so 1 and 2 become siblings under 0.
     */
    public CallElement createCallElementTree(int i) {
        CallElement graphNode;
        if (i >= dataPtr) {
            return null;
        }
        graphNode = new CallElement();

        graphNode.setType(CallType.POJO);
        setClassAndMethodName(transformationIds[i], graphNode);
        int timeSpentInMilliSec = endTimes[i]-startTimes[i];
        graphNode.setTimeSpentInMilliSec(timeSpentInMilliSec);

        // An exit call belongs to this node when its hotspot indices contain i * 3; for i = 2 the
        // value sought is 6.
        int searchIndex = i * 3;

        for (SnapshotExitCall e: snapshotExitCalls) {
            int index = contains(e.getHotspotIndices(), searchIndex);
            if (index >= 0) {
                // The per-node time and error detail, picked by the position where the match was
                // found, and a count of 1 are set on a new object built from e rather than on e
                // itself.
                SnapshotExitCall ee = new SnapshotExitCall(e);
                String[] errorDetails = ee.getHotspotIndicesErrorDetails();
                ee.setTimeTakenInMillis(ee.getHotspotIndicesTimeTaken()[index]);
                ee.setErrorDetails(errorDetails[index]);
                ee.setCount(1);
                graphNode.addExitCall(ee);
            }
        }

        int siblingIndex;
        // Find the first entry that ends after this node; everything before it is a descendant.
        for (siblingIndex = i + 1; siblingIndex < dataPtr; siblingIndex++) {
            if (endTimes[siblingIndex] > endTimes[i]) {
                break;
            }
        }


        int childIndex;
        // Steps from child to child using the end index each recursive call leaves in the child's
        // line number, so entries inside a child's own subtree are not visited again as direct
        // children.
        for (childIndex = i + 1; childIndex < siblingIndex; ) {
            CallElement child = createCallElementTree(childIndex);
            if (child != null) {
                childIndex = child.getLineNumber();
                child.setLineNumber(-1);
                graphNode.addChild(child);
            } else {
                childIndex = dataPtr;
            }
        }
        graphNode.flatten();
        graphNode.setLineNumber(siblingIndex);
        return graphNode;
    }

    private int contains(short[] indices, int code) {
        if (indices == null) {
            return -1;
        }
        for (int i = 0; i < indices.length; i++) {
            if (code == indices[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks the id up in the map filled by addTransformationIdInfo. With no entry, class and
     * method name both get the fixed unresolved text and the type set by the caller stays;
     * otherwise the method name is the third name for three names, the fourth for four, and left
     * unset for any other count, and the names and call type come from the ResolvedCall.
     */
    private void setClassAndMethodName(int transformationId, CallElement callElement) {
        String[] callNames;
        @SuppressWarnings("unchecked")
        ResolvedCall resolvedCall = ((Map<Integer, ResolvedCall>) transformationIdDetails).get(transformationId);
        if (resolvedCall == null) {
            callElement.setClassName(unresolvedName);
            callElement.setMethodName(unresolvedName);
            return;
        } else {
            callNames = resolvedCall.getCallNames();
            callElement.setClassName(resolvedCall.getFullClassName());
        }

        if (callNames.length==3){
            callElement.setMethodName(callNames[2]);
        }
        else if (callNames.length==4){
            callElement.setMethodName(callNames[3]);
        }
        else if (callNames.length==2){
            // keep going
        }
        callElement.setNames(resolvedCall.getCallNames());
        callElement.setType(resolvedCall.getCallType());
    }

    /**
     * Built at class load by XOR-ing each character with a key repeating every five positions,
     * then interned.
     */
    private static final String unresolvedName;
    static{
    	char[] encryptedValue="".toCharArray();
    	for(int ind=0;ind<encryptedValue.length;ind++) {
    		int key;
    		switch (ind % 5) {
    			case 0: key = 26; break;
    			case 1: key = 116; break;
    			case 2: key = 12; break;
    			case 3: key = 94; break;
    			default: key = 56; break;
    		}
    		encryptedValue[ind]^=key;
    	}
    	unresolvedName = new String(encryptedValue).intern();
    }
    
    /**
     * Stores fullClassname on the ResolvedCall and maps it under the id, creating the map on first
     * use; adding the same id again replaces the earlier entry, and ids never added come out with
     * the unresolved name.
     */
    @SuppressWarnings("unchecked")
    public void addTransformationIdInfo(int transformationId, String fullClassname, String fileName, ResolvedCall resolvedCall) {
        resolvedCall.setFullClassName(fullClassname);
        if (transformationIdDetails == null) {
            transformationIdDetails = new HashMap<Integer, ResolvedCall>();
        }
        ((Map<Integer, ResolvedCall>) transformationIdDetails).put(transformationId, resolvedCall);

    }

}
