/* A plain stand-in for the server API: a 16 by 16 column of a stand-in world. */
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk {

    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    /** Takes x and z inside the chunk, 0 to 15. */
    public Block getBlock(int localX, int y, int localZ) {
        return world.getBlockAt(x * 16 + localX, y, z * 16 + localZ);
    }

    /** The world lives in memory and is not saved, so there is nothing to write back. */
    public boolean unload(boolean save) {
        return true;
    }
}
