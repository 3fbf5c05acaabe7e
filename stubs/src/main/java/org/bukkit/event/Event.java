// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event;

/** Base of all events; the cancelled state is read only for events that are Cancellable. */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
