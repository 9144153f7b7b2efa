/* A plain stand-in for the server API: a world's border, centred on 0,0 at the game's default size until changed. */
package org.bukkit;

public class WorldBorder {

    private final World world;
    private double size = 59_999_968;
    private double centerX, centerZ;

    public WorldBorder(World world) {
        this.world = world;
    }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }
}
