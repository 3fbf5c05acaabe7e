// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** An event in an open inventory view. */
public abstract class InventoryEvent extends Event implements Cancellable {

    private final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
}
