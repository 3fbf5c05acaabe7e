// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event;

public interface Listener {}
