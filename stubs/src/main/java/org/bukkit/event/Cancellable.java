// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
