/*
 * Keeps one price per item in placement order; every method locks the book, and the two readers
 * return a sum or a fresh copy rather than the live map.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example's orders: item name to price.
 */
public class OrderBook {
    /**
     * Placing an item again replaces its price but keeps its first position in the order.
     */
    private final Map<String, Integer> orders = new LinkedHashMap<String, Integer>();

    public synchronized void place(String item, int price) {
        orders.put(item, price);
    }

    public synchronized void cancel(String item) {
        // remove gives null for an unknown item, so cancelling the same item twice fails the
        // second time.
        if (orders.remove(item) == null) {
            throw new IllegalArgumentException("no order for " + item);
        }
    }

    public synchronized int total() {
        int total = 0;
        for (int price : orders.values()) {
            total += price;
        }
        return total;
    }

    public synchronized List<String> items() {
        return new ArrayList<String>(orders.keySet());
    }
}
