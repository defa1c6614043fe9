/*
 * Stand-in for the Clover device's inventory service (IInventoryService, action INVENTORY_SERVICE_V3),
 * not Clover code: only getItem, answered from the items of clover.json.
 */
package stubs;

import android.os.Binder;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.inventory.IInventoryService;
import com.clover.sdk.v3.inventory.Item;

/**
 * Calls other than getItem keep Default's null or zero answers, where the device's service acts on
 * them.
 */
public class InventoryServiceStub extends IInventoryService.Default {

    Binder binder() {
        Binder b = new Binder();
        b.attachInterface(this, IInventoryService.DESCRIPTOR);
        return b;
    }

    @Override
    public Item getItem(String itemId, ResultStatus status) {
        return CloverStubs.call(status, () -> {
            Object item = CloverStubs.find("items", itemId);
            return item == null ? null : new Item(item.toString());
        });
    }
}
