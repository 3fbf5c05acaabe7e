// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public void sendMessage(Component message) { StandInServer.current().tell(getName(), "chat", message); }
}
