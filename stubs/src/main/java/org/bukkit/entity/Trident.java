// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

public class Trident extends AbstractArrow {

    public Trident(Entity shooter) { super("Trident", shooter); }
}
