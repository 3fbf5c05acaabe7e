// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {

    public InventoryDragEvent(InventoryView view) { super(view); }
}
