// Stand-in for the channel's billing service, which can't be had here: it lists the products on sale and
// answers every purchase unpaid. Only the tests (src/test/java/billing) set it to paid.
package billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Billing {
    /** Read by purchase; set by test code alone (package-private, no setter in the program). */
    static boolean paid;

    public static final class Product {
        public final String id;
        public final String title;
        public final String price;

        Product(String id, String title, String price) {
            this.id = id;
            this.title = title;
            this.price = price;
        }
    }

    public interface PurchaseListener {
        void onResult(boolean paid, String message);
    }

    private static final List<Product> PRODUCTS = Arrays.asList(
            new Product("diamond_60", "60 钻石", "¥6"),
            new Product("diamond_300", "300 钻石", "¥30"),
            new Product("diamond_680", "680 钻石", "¥68"));

    private Billing() {
    }

    public static List<Product> queryProducts() {
        return new ArrayList<>(PRODUCTS);
    }

    public static void purchase(String productId, PurchaseListener listener) {
        for (Product product : PRODUCTS) {
            if (product.id.equals(productId)) {
                listener.onResult(paid, paid ? "支付成功" : "支付未完成：未付款");
                return;
            }
        }
        listener.onResult(false, "没有这个商品：" + productId);
    }
}
