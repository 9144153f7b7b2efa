/*
 * A plain stand-in for the server API: a world held in memory, AIR wherever no block was set, never
 * saved. Heights run from -64 up to 320; its UUID follows from its name, so it is the same at every start.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

import standin.StandInServer;

public class World {

    private final String name;
    private final UUID uid;
    private final WorldBorder border = new WorldBorder(this);
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final Map<List<Integer>, String> blockEntities = new HashMap<>();
    private final Set<List<Integer>> touchedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName()             { return name; }
    public UUID getUID()                { return uid; }
    public WorldBorder getWorldBorder() { return border; }
    public int getMinHeight()           { return -64; }
    public int getMaxHeight()           { return 320; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The stored state at a position, or null for AIR. */
    public BlockData getStoredData(int x, int y, int z) {
        return blocks.get(List.of(x, y, z));
    }

    /** Stores a state (AIR clears the position); a block entity's text goes when the type changes. */
    public void store(int x, int y, int z, BlockData data) {
        List<Integer> key = List.of(x, y, z);
        BlockData before = blocks.get(key);
        if (before == null || before.getMaterial() != data.getMaterial()) blockEntities.remove(key);
        if (data.getMaterial() == Material.AIR) blocks.remove(key);
        else blocks.put(key, data);
        touchedChunks.add(List.of(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
    }

    /** Keeps the NBT text of a block entity, as `data merge block` leaves it. */
    public void setBlockEntity(int x, int y, int z, String nbt) {
        blockEntities.put(List.of(x, y, z), nbt);
    }

    /**
     * Completes on the main thread at the next tick: with the chunk where a block in it was ever set,
     * else with null, a chunk never generated (none is generated here).
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        StandInServer.get().schedule(() -> future.complete(
                touchedChunks.contains(List.of(x, z)) ? new Chunk(this, x, z) : null), 1, 0);
        return future;
    }

    public <T> void playEffect(Location loc, Effect effect, T data) {
        StandInServer.get().print("effect " + effect + " at " + position(loc));
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        StandInServer.get().print("sound " + sound + " at " + position(loc));
    }

    public static String position(Location loc) {
        return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }
}
