// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {

    private final Material type;

    public Block(Material type) { this.type = type; }

    public Material getType() { return type; }
}
