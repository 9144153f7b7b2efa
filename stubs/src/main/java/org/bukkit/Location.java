/* A plain stand-in for the server API: a position in a world of the stand-in server. */
package org.bukkit;

import java.util.Collection;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class Location {

    private final World world;
    /**
     * No yaw or pitch is held, unlike the server's Location, whose equals and hashCode also weigh
     * those two angles.
     */
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld()  { return world; }
    public double getX()     { return x; }
    public double getZ()     { return z; }
    public int getBlockX()   { return (int) Math.floor(x); }
    public int getBlockY()   { return (int) Math.floor(y); }
    public int getBlockZ()   { return (int) Math.floor(z); }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    /** The players in this world within the given distance of this position. */
    public Collection<Player> getNearbyPlayers(double radius) {
        return StandInServer.get().getPlayers().stream()
                .filter(p -> p.getWorld() == world && distance(p.getLocation()) <= radius)
                .toList();
    }

    private double distance(Location other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }
}
