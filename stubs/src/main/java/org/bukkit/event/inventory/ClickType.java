// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT }
