/*
 * Holds an ordered array of CallElement entries under proto field 2, and its toString renders them
 * as one string: the default Object identity text followed by each element, each preceded by the
 * shared separator built in the static block.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@ProtoFile(fileName = "TransactionMonitor.proto")
public class CallerStack implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private CallElement[] callElements;

    public CallElement[] getCallElements() {
        return callElements;
    }

    public void setCallElements(CallElement[] callElements) {
        this.callElements = callElements;
    }

    /**
     * Built once at class load: each character of the source text is XOR-ed with a key that
     * repeats every five positions, and the result is interned.
     */
    private static final String callSeparator;
    static{
    	char[] encryptedValue="".toCharArray();
    	for(int ind=0;ind<encryptedValue.length;ind++) {
    		int key;
    		switch (ind % 5) {
    			case 0: key = 20; break;
    			case 1: key = 117; break;
    			case 2: key = 42; break;
    			case 3: key = 36; break;
    			default: key = 32; break;
    		}
    		encryptedValue[ind]^=key;
    	}
    	callSeparator = new String(encryptedValue).intern();
    }

    @Override
    public String toString() {
        StringBuilder stackString = new StringBuilder(100);
        // The separator goes before every element, so any non-empty stack's text also starts with
        // it right after the identity text.
        for (CallElement e: callElements) {
            stackString.append(callSeparator).append(e);
        }
        return super.toString() + stackString.toString();
    }
}
