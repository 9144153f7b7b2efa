/* A plain stand-in for the server API: a player standing in a world; what it is sent prints on the console under its name. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player implements CommandSender {

    private final String name;
    private final Location location;
    private boolean op;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public World getWorld()       { return location.getWorld(); }
    public Location getLocation() { return location; }
    public void setOp(boolean op) { this.op = op; }

    /** Every permission is an operator's alone here. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.get().print("[to " + name + "] " + message);
    }

    public void sendBlockDamage(Location loc, float progress, int sourceId) {
        sendMessage("block damage " + progress + " at " + World.position(loc) + " (source " + sourceId + ")");
    }
}
