/*
 * Builds transaction snapshot payloads and checks how they are put together and checked: a hotspot
 * call graph turned into a CallElement tree with equal exit calls merged, exit-point keys, reuse
 * of pooled call elements and resolved calls, Java serialization of an allocation graph, and
 * snapshot validation. The pools are static, so the pool test empties them before relying on
 * acquire and obtain to hand back released objects.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionKey;
import com.fenvetra.ee.util.collections.LinkedListDeque;

class SnapshotPayloadTest {

    /**
     * A JDBC call to db-1 with fixed detail text that records one hotspot index, the hotspot times
     * three, and the given time; calls built with equal arguments can merge.
     */
    private static SnapshotExitCall jdbcCallAt(int hotspot, int millis) {
        SnapshotExitCall call = new SnapshotExitCall(TransactionExitPointType.JDBC, "db-1", 0, 1, 0);
        call.setDetailString("select 1");
        call.addHotspotIndex((short) (hotspot * 3), millis, null);
        return call;
    }

    /** Three hotspots: 0 spans 1 and 2; two equal JDBC calls hit hotspot 1 and are merged. */
    @Test
    void hotspotsBecomeACallTreeWithMergedExitCalls() {
        // Transformation ids 10, 11 and 12, one per hotspot; both JDBC calls record hotspot 1,
        // with 2 and 3 ms.
        HotspotCallGraph graph = new HotspotCallGraph(new int[] {10, 11, 12}, new int[] {0, 1, 5},
                new int[] {10, 4, 9}, 3, new SnapshotExitCall[] {jdbcCallAt(1, 2), jdbcCallAt(1, 3)});
        // Only ids 10 and 11 get a class, a file and a resolved call; id 12 gets none.
        graph.addTransformationIdInfo(10, "com.acme.Shop", "Shop.java",
                ResolvedCallPool.obtainThreeStringCall("com.acme", "Shop", "checkout", CallType.POJO));
        graph.addTransformationIdInfo(11, "com.acme.Cart", "Cart.java",
                ResolvedCallPool.obtainThreeStringCall("com.acme", "Cart", "total", CallType.POJO));

        // Hotspot 0 becomes the root with the class and method of id 10 and 10 ms.
        CallElement root = graph.createCallElementTree(0);
        assertEquals("com.acme.Shop", root.getClassName());
        assertEquals("checkout", root.getMethodName());
        assertEquals(10, root.getTimeSpentInMilliSec());
        assertEquals(2, root.getChildren().length);

        CallElement cart = root.getChildren()[0];
        assertEquals("total", cart.getMethodName());
        assertEquals(3, cart.getTimeSpentInMilliSec());
        assertEquals(1, cart.getExitCalls().length);
        // The two calls merge into one: count 2, total 2 + 3 = 5 ms, maximum 3, minimum 2.
        SnapshotExitCall merged = cart.getExitCalls()[0];
        assertEquals(2, merged.getCount());
        assertEquals(5, merged.getTimeTakenInMillis());
        assertEquals(3, merged.getMaxTimeTakenInMs());
        assertEquals(2, merged.getMinTimeTakenInMs());

        // hotspot 2 has no resolved call and no exit call
        assertNull(root.getChildren()[1].getExitCalls());
        // Index 3 is past the three hotspots and gives no tree.
        assertNull(graph.createCallElementTree(3));
    }

    @Test
    void exitCallsOfOtherDestinationsStaySeparate() {
        CallElement element = new CallElement();
        element.addExitCall(jdbcCallAt(0, 1));
        SnapshotExitCall other = jdbcCallAt(0, 1);
        // Only the destination differs, so flatten keeps the two calls apart.
        other.setToComponentId("db-2");
        element.addExitCall(other);
        element.flatten();
        assertEquals(2, element.getExitCalls().length);
    }

    @Test
    void exitPointKeyComesFromNameTypeOrCustomId() {
        SnapshotExitCall call = new SnapshotExitCall(TransactionExitPointType.JDBC, "db-1", 1, 1, 0);
        // With no name or custom id set, the key is the exit-point type's name, here "JDBC".
        assertEquals(new TransactionKey(TransactionExitPointType.JDBC.name()), call.getExitPointCall());
        call.setExitPointName("Orders DB");
        // A name set later takes the place of the type name in the key.
        assertEquals(new TransactionKey("Orders DB"), call.getExitPointCall());
        // The constructor taking a long id keys the call by that id.
        assertEquals(new TransactionKey(77L), new SnapshotExitCall(77L, "c", 1, 1, 0).getExitPointCall());
    }

    @Test
    void releasedCallsAreReusedFromTheirPools() {
        // Both pools are static, so they are emptied first; otherwise acquire could hand out an
        // element released by another test.
        CallElementPool.clear();
        ResolvedCallPool.clearPools();
        CallElement element = CallElementPool.acquire();
        ResolvedCall call = ResolvedCallPool.obtainTwoStringCall("a", "b", CallType.POJO);
        element.setResolvedCall(call);
        element.setClassName("x");

        CallElementPool.release(element);
        // The released element comes back as the same object, with its class name and resolved
        // call reset to null.
        CallElement again = CallElementPool.acquire();
        assertSame(element, again);
        assertNull(again.getClassName());
        assertNull(again.getResolvedCall());

        // Releasing the element also gave back its resolved call, which obtainTwoStringCall hands
        // out again holding the new names "c" and "d".
        ResolvedCall reused = ResolvedCallPool.obtainTwoStringCall("c", "d", CallType.POJO);
        assertSame(call, reused);
        assertArrayEquals(new String[] {"c", "d"}, reused.getCallNames());
        // a call of another size comes from another pool
        assertNotSame(call, ResolvedCallPool.obtainOneStringCall("e", CallType.POJO));
    }

    @Test
    void allocationGraphIsFlattenedAndRebuilt() throws Exception {
        AllocationElement left = new AllocationElement();
        AllocationElement right = new AllocationElement();
        AllocationElement root = new AllocationElement();
        root.setChildren(new AllocationElement[] {left, right});
        // Root first, then its two children, with one root declared; after the round trip the root
        // comes back with both children, each with null children.
        LinkedListDeque<AllocationElement> queue = new LinkedListDeque<AllocationElement>();
        queue.add(root);
        queue.add(left);
        queue.add(right);
        ProcessAllocationGraph graph = new ProcessAllocationGraph();
        graph.setNumRoots(1);
        graph.setAllocationElementQueue(queue);

        ProcessAllocationGraph read = roundTrip(graph);
        assertEquals(1, read.getRoots().length);
        AllocationElement[] children = read.getRoots()[0].getChildren();
        assertEquals(2, children.length);
        assertNull(children[0].getChildren());
        assertNull(children[1].getChildren());

        // A graph with nothing set still comes back with an empty roots array, not null.
        assertEquals(0, roundTrip(new ProcessAllocationGraph()).getRoots().length);
    }

    /**
     * Writes the graph with Java serialization into a byte array and reads it back as a new
     * object.
     */
    private static ProcessAllocationGraph roundTrip(ProcessAllocationGraph graph) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(graph);
        out.close();
        return (ProcessAllocationGraph) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void snapshotValidationRejectsNegativeTimesAndCounts() {
        TransactionSnapshot snapshot = new TransactionSnapshot();
        // A new snapshot with nothing set passes.
        assertTrue(snapshot.validate(), "a snapshot without exit calls");
        snapshot.setSnapshotExitCalls(new SnapshotExitCall[] {jdbcCallAt(0, 1)});
        assertTrue(snapshot.validate());

        // Each negative value is set alone and restored before the next, so each throw comes from
        // that one field: total time, offset from start, then an exit call's error count.
        snapshot.setTimeTakenInMilliSecs(-1);
        assertThrows(IllegalArgumentException.class, snapshot::validate);
        snapshot.setTimeTakenInMilliSecs(5);
        snapshot.setOffsetFromStart(-1);
        assertThrows(IllegalArgumentException.class, snapshot::validate);
        snapshot.setOffsetFromStart(0);
        snapshot.getSnapshotExitCalls()[0].setErrorCount(-1);
        assertThrows(IllegalArgumentException.class, snapshot::validate);
    }
}
