// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who) { super(who); }
}
