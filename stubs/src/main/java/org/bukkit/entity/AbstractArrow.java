// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

public class AbstractArrow extends Projectile {

    public AbstractArrow(String name, Entity shooter) { super(name, shooter); }
}
