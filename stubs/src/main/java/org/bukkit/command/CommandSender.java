// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Sending a Component or an action bar comes from Adventure's Audience, as on Paper. */
public interface CommandSender extends Audience {

    String getName();

    boolean isOp();

    default void sendMessage(String message) { sendMessage(Component.text(message)); }
}
