// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit;

public class World {

    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
