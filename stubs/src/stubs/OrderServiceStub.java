/*
 * Stand-in for the Clover device's order service (IOrderService, action ORDER_SERVICE_V3), not Clover
 * code: only the calls the app makes, on the orders of clover.json, with totals worked out from the
 * line items, their quantities, modifications and discounts.
 */
package stubs;

import android.os.Binder;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.order.IOrderService;
import com.clover.sdk.v3.order.LineItem;
import com.clover.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubs.CloverStubs.call;
import static stubs.CloverStubs.elements;
import static stubs.CloverStubs.find;

/**
 * Serves the app's order calls on the orders of the shared CloverStubs data. Each change goes
 * through changed, which restamps modifiedTime and recomputes total from line prices, unitQty,
 * modification amounts and discounts only. Each result is read back as a copy with the customer
 * names filled in.
 */
public class OrderServiceStub extends IOrderService.Default {

    Binder binder() {
        Binder b = new Binder();
        b.attachInterface(this, IOrderService.DESCRIPTOR);
        return b;
    }

    @Override
    public Order getOrder(String orderId, ResultStatus status) {
        return call(status, () -> order(orderId));
    }

    @Override
    public Order createOrder(Order order, ResultStatus status) {
        return call(status, () -> {
            JSONObject o = new JSONObject(order.getJSONObject().toString());
            o.put("id", CloverStubs.newId());
            o.put("createdTime", System.currentTimeMillis());
            // as on the device, a new order carries the employee logged in there
            if (!o.has("employee")) o.put("employee", new JSONObject().put("id", CloverStubs.data.getString("activeEmployee")));
            CloverStubs.data.getJSONArray("orders").put(changed(o));
            return order(o.getString("id"));
        });
    }

    @Override
    public Order updateOrder(Order order, ResultStatus status) {
        return call(status, () -> {
            JSONObject o = find("orders", order.getId()), in = order.getJSONObject();
            if (o == null) return null;
            for (Iterator<String> k = in.keys(); k.hasNext(); ) {
                String key = k.next();
                o.put(key, in.get(key));
            }
            changed(o);
            return order(o.getString("id"));
        });
    }

    @Override
    public LineItem addFixedPriceLineItem(String orderId, String itemId, String binName, String userData, ResultStatus status) {
        // binName and userData are not stored in this stub; the new line gets only item, name,
        // price, createdTime and, for per-unit lines, unitQty.
        return call(status, () -> addLine(orderId, itemId, null));
    }

    @Override
    public LineItem addPerUnitLineItem(String orderId, String itemId, int unitQuantity, String binName, String userData, ResultStatus status) {
        return call(status, () -> addLine(orderId, itemId, unitQuantity));
    }

    @Override
    public Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status) {
        return call(status, () -> {
            JSONObject o = find("orders", orderId);
            if (o == null) return null;
            JSONArray kept = new JSONArray();
            for (JSONObject li : elements(o, "lineItems")) {
                if (!lineItemIds.contains(li.getString("id"))) kept.put(li);
            }
            o.put("lineItems", new JSONObject().put("elements", kept));
            changed(o);
            return order(orderId);
        });
    }

    @Override
    public Order setLineItemNote(String orderId, String lineItemId, String note, ResultStatus status) {
        return call(status, () -> {
            JSONObject o = find("orders", orderId);
            for (JSONObject li : o == null ? List.<JSONObject>of() : elements(o, "lineItems")) {
                if (li.getString("id").equals(lineItemId)) {
                    li.put("note", note);
                    changed(o);
                    return order(orderId);
                }
            }
            return null;
        });
    }

    @Override
    public List<LineItem> updateLineItems(String orderId, List<LineItem> lineItems, ResultStatus status) {
        return call(status, () -> {
            JSONObject o = find("orders", orderId);
            List<LineItem> updated = new ArrayList<>();
            for (LineItem in : lineItems) {
                for (JSONObject li : o == null ? List.<JSONObject>of() : elements(o, "lineItems")) {
                    if (li.getString("id").equals(in.getId())) {
                        for (Iterator<String> k = in.getJSONObject().keys(); k.hasNext(); ) {
                            String key = k.next();
                            li.put(key, in.getJSONObject().get(key));
                        }
                        updated.add(new LineItem(li.toString()));
                    }
                }
            }
            if (updated.isEmpty()) return null;
            changed(o);
            return updated;
        });
    }

    private static LineItem addLine(String orderId, String itemId, Integer unitQty) throws Exception {
        JSONObject o = find("orders", orderId), item = find("items", itemId);
        if (o == null || item == null) return null;
        JSONObject li = new JSONObject().put("id", CloverStubs.newId()).put("item", new JSONObject().put("id", itemId))
                .put("name", item.getString("name")).put("price", item.optLong("price"))
                .put("createdTime", System.currentTimeMillis()).putOpt("unitQty", unitQty);
        if (!o.has("lineItems")) o.put("lineItems", new JSONObject().put("elements", new JSONArray()));
        o.getJSONObject("lineItems").getJSONArray("elements").put(li);
        changed(o);
        return new LineItem(li.toString());
    }

    /** A copy of the order, its customers filled in from their records. */
    private static Order order(String orderId) throws Exception {
        JSONObject stored = find("orders", orderId);
        if (stored == null) return null;
        JSONObject o = new JSONObject(stored.toString());
        for (JSONObject c : elements(o, "customers")) {
            JSONObject record = find("customers", c.getString("id"));
            if (record != null) {
                c.put("firstName", record.opt("firstName")).put("lastName", record.opt("lastName"));
            }
        }
        return new Order(o);
    }

    private static JSONObject changed(JSONObject o) throws Exception {
        o.put("modifiedTime", System.currentTimeMillis());
        total(o);
        return o;
    }

    /** Sets the order's total: each line's price times its quantity, with modifications and discounts. */
    static void total(JSONObject o) throws Exception {
        long total = 0;
        for (JSONObject li : elements(o, "lineItems")) {
            // unitQty is in thousandths, and a missing one counts as 1000, one unit: price 250
            // with unitQty 1500 gives 375.
            long amount = li.optLong("price") * li.optLong("unitQty", 1000) / 1000;
            for (JSONObject m : elements(li, "modifications")) amount += m.optLong("amount");
            total += discounted(amount, li);
        }
        o.put("total", discounted(total, o));
    }

    private static long discounted(long amount, JSONObject o) {
        long result = amount;
        for (JSONObject d : elements(o, "discounts")) {
            // Percentages apply to the undiscounted amount, while amounts are added as they are:
            // 1000 with 10% and an amount of -100 gives 800.
            result += d.has("percentage") ? -amount * d.optLong("percentage") / 100 : d.optLong("amount");
        }
        return result;
    }
}
