/* A plain stand-in for the server API: a handle on one position of a stand-in world. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;

public class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        BlockData data = world.getStoredData(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    /** A VAULT set this way gets the default state: facing NORTH, not ominous. */
    public void setType(Material type, boolean applyPhysics) {
        world.store(x, y, z, type == Material.VAULT ? new Vault() : new BlockData(type));
    }

    /** A copy: changing it changes the world only through setBlockData. */
    public BlockData getBlockData() {
        BlockData data = world.getStoredData(x, y, z);
        return data == null ? new BlockData(Material.AIR) : data.clone();
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.store(x, y, z, data.clone());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
