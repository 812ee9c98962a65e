/*
 * Holds an allocation tree and serializes it by hand: writeObject writes the nodes one at a time,
 * each with its children cleared and followed by its child count, and readObject rebuilds the tree
 * from that stream. The writer drains allocationElementQueue, so the queue has to be filled
 * beforehand in breadth-first order, roots first, with numRoots set to the number of roots; the
 * queue itself is transient and numRoots is written by hand.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.LinkedListDeque;
import com.fenvetra.ee.util.collections.ListDeque;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@ProtoExclude
public class ProcessAllocationGraph implements SingularitySerializable{

    private static final long serialVersionUID = 1L;
    private int totalElementCount;
    private transient ListDeque<AllocationElement> allocationElementQueue;
    private transient int numRoots;
    /**
     * Set to null before default serialization so only the flattened queue carries the tree;
     * readObject rebuilds it, as an empty array when numRoots is 0.
     */
    private AllocationElement[] roots;

    private static final String graphHeader;
    static{
    	char[] encryptedValue="".toCharArray();
    	for(int ind=0;ind<encryptedValue.length;ind++) {
    		int key;
    		switch (ind % 5) {
    			case 0: key = 78; break;
    			case 1: key = 44; break;
    			case 2: key = 9; break;
    			case 3: key = 66; break;
    			default: key = 113; break;
    		}
    		encryptedValue[ind]^=key;
    	}
    	graphHeader = new String(encryptedValue).intern();
    }
 
    /**
     * @return the totalElementCount
     */
    public int getTotalElementCount() {
        return totalElementCount;
    }

    /**
     * @param totalElementCount the totalElementCount to set
     */
    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    /**
     * @return the allocationElementQueue
     */
    public ListDeque<AllocationElement> getAllocationElementQueue() {
        return allocationElementQueue;
    }

    /**
     * @param allocationElementQueue the allocationElementQueue to set
     */
    public void setAllocationElementQueue(ListDeque<AllocationElement> allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }

    /**
     * @return the numRoots
     */
    public int getNumRoots() {
        return numRoots;
    }

    /**
     * @param numRoots the numRoots to set
     */
    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    /**
     * @return the roots
     */
    public AllocationElement[] getRoots() {
        return roots;
    }

    /**
     * @param roots the roots to set
     */
    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder(super.toString());
        string.append(graphHeader);
        // With no roots only the identity text and header are returned; otherwise each root
        // follows on its own line.
        if (roots == null) {
            return string.toString();
        }
        for (AllocationElement r: roots) {
            string.append(r + "\n");
        }
        return string.toString();
    }

    // Custom method to first flatten, then serialize the queue
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Clearing roots keeps defaultWriteObject from writing the tree a second time; it also
        // leaves this object with null roots after serializing.
        roots = null;
        out.defaultWriteObject();

        // numRoots is transient, so it is written by hand right after the default fields, in the
        // same order readObject reads them.
        out.writeInt(numRoots);
        // If there are no roots, our work is done.
        if (numRoots > 0) {
            flattenAllocationElementsFromQueue(out, allocationElementQueue);
        }
    }

    // Custom method to deserialize and rebuild the element tree from the flattened stream.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        numRoots = in.readInt();
        if (numRoots > 0) {
            List<AllocationElement> rootList = new ArrayList<AllocationElement>();

            ListDeque<ElementWithChildCount> queueForGeneratingTree = new LinkedListDeque<ElementWithChildCount>();

            // A placeholder parent whose children are the roots starts the breadth-first rebuild;
            // it is not kept in the result.
            AllocationElement dummy = new AllocationElement();
            queueForGeneratingTree.addFirst(new ElementWithChildCount(dummy, numRoots));

            // addFirst with removeLast makes the queue first-in first-out, so parents are filled
            // in the order their children were read. Example with numRoots 2 and stream
            // A,1,B,0,C,-1: the placeholder reads A and B as roots, A then reads C, B gets an
            // empty child array and C, with a negative count, gets null children.
            while (!queueForGeneratingTree.isEmpty()) {
                ElementWithChildCount removed = queueForGeneratingTree.removeLast();
                AllocationElement item = removed.element;
                int numChildren = removed.count;
                if (numChildren >= 0) {
                    List<AllocationElement> children = new ArrayList<AllocationElement>();
                    for (int i = 0; i < numChildren; i++) {
                        AllocationElement child = (AllocationElement) in.readObject();
                        children.add(child);

                        // The first numRoots elements read are the placeholder's children, so they
                        // become the roots.
                        if (rootList.size() < numRoots) {
                            rootList.add(child);
                        }

                        queueForGeneratingTree.addFirst(new ElementWithChildCount(child, in.readInt()));
                    }
                    item.setChildren(children.toArray(new AllocationElement[children.size()]));
                } else {
                    // Sanitize the leaf node.
                    item.setChildren(null);
                }

            }
            roots = rootList.toArray(new AllocationElement[rootList.size()]);
        } else {
            roots = new AllocationElement[0];
        }


    }

    /**
     * Writes each element removed from queue, with its children cleared so the nested tree is not
     * serialized, followed by the child count taken before the clear; the queue ends empty and the
     * elements lose their children.
     */
    public static void flattenAllocationElementsFromQueue(ObjectOutputStream out, ListDeque<AllocationElement> queue) throws IOException {
        while (!queue.isEmpty()) {
            AllocationElement elem = queue.remove();
            final int numChildren = elem.getNumChildren();
            elem.setChildren(null);
            out.writeObject(elem);
            out.writeInt(numChildren);
        }
    }
}
