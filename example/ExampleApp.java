import java.util.List;

/**
 * A small program of the project's own for the agent to attach to: it takes a few orders, cancels one and
 * prints what its order book holds.
 */
public class ExampleApp {
    public static void main(String[] args) throws Exception {
        OrderBook book = new OrderBook();
        for (int i = 1; i <= 5; i++) {
            book.place("item-" + i, i * 10);
        }
        try {
            // "item-9" was never placed, so this cancel throws and only its message is printed;
            // the run goes on.
            book.cancel("item-9");
        } catch (IllegalArgumentException e) {
            System.out.println("ExampleApp: " + e.getMessage());
        }
        book.cancel("item-2");
        List<String> items = book.items();
        // Four orders remain, in placing order; the total is 10+30+40+50 = 130.
        System.out.println("ExampleApp: " + items.size() + " orders " + items + ", total " + book.total());
    }
}
