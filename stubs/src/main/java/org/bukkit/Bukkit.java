/* A plain stand-in for the server API: the static entry point, answered by the stand-in server. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

import standin.StandInServer;

public final class Bukkit {

    private Bukkit() { }

    public static World getWorld(UUID uid) {
        World world = StandInServer.get().getWorld();
        return world.getUID().equals(uid) ? world : null;
    }

    public static World getWorld(String name) {
        World world = StandInServer.get().getWorld();
        return world.getName().equals(name) ? world : null;
    }

    public static List<World> getWorlds() {
        return List.of(StandInServer.get().getWorld());
    }

    public static CommandSender getConsoleSender() {
        return StandInServer.get().getConsoleSender();
    }

    public static Logger getLogger() {
        return StandInServer.get().getLogger();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.get().dispatch(sender, commandLine);
    }
}
