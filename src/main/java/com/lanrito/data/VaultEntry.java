/*
 * Records one vault block as a world UUID, a world name, integer block coordinates, an ominous
 * flag and a facing, and turns that record into a comma-separated storage line and back. The loot
 * table and the type label both follow from the ominous flag. getLocation rebuilds a live Location
 * only while a matching world is loaded. Equality and hashing look only at world UUID and
 * coordinates, which is what lets ScanManager's removeAll and contains match entries whatever
 * their type or facing.
 */
package com.lanrito.data;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public class VaultEntry {

    /**
     * The UUID is the main world key; the name is a fallback for lookup and the label shown in
     * messages and exports.
     */
    private final UUID worldUid;
    private final String worldName;
    private final int x, y, z;
    private final boolean ominous;
    private final BlockFace facing;
    private final String lootTable;

    /**
     * Coordinates come from getBlockX/Y/Z, which floor, so 10.7 becomes 10 and -0.5 becomes -1;
     * the location's world must be non-null here.
     */
    public VaultEntry(Location loc, boolean ominous, BlockFace facing) {
        this.worldUid = loc.getWorld().getUID();
        this.worldName = loc.getWorld().getName();
        this.x = loc.getBlockX();
        this.y = loc.getBlockY();
        this.z = loc.getBlockZ();
        this.ominous = ominous;
        this.facing = facing;
        // Ominous vaults get the ominous trial-chamber reward table and all others get the normal
        // one; the other constructor repeats the same choice.
        this.lootTable = ominous
                ? "minecraft:chests/trial_chambers/reward_ominous"
                : "minecraft:chests/trial_chambers/reward";
    }

    public VaultEntry(UUID worldUid, String worldName, int x, int y, int z, boolean ominous, BlockFace facing) {
        this.worldUid  = worldUid;
        // A null name becomes "unknown", so toStorageString and toString never print null for it.
        this.worldName = worldName != null ? worldName : "unknown";
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.ominous   = ominous;
        this.facing    = facing;
        this.lootTable = ominous
                ? "minecraft:chests/trial_chambers/reward_ominous"
                : "minecraft:chests/trial_chambers/reward";
    }

    // ── Location & world resolution ───────────────────────────────────────────

    /**
     * Resolves the world by UUID first, then falls back to name.
     * Returns null if neither matches or the world is not currently loaded.
     */
    public Location getLocation() {
        // The UUID is tried first, and the stored name only when no loaded world has that UUID;
        // null means neither matched.
        World world = Bukkit.getWorld(worldUid);
        if (world == null) {
            world = Bukkit.getWorld(worldName);
        }
        if (world == null) {
            return null;
        }
        return new Location(world, x, y, z);
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public UUID    getWorldUid()  { return worldUid; }
    public String  getWorldName() { return worldName; }
    public int     getX()         { return x; }
    public int     getY()         { return y; }
    public int     getZ()         { return z; }
    public boolean isOminous()    { return ominous; }
    public BlockFace getFacing()  { return facing; }
    public String  getLootTable() { return lootTable; }
    /**
     * exportVaults writes this label and importVaults reads it back case-insensitively.
     */
    public String  getType()      { return ominous ? "OMINOUS" : "NORMAL"; }

    // ── Serialization ─────────────────────────────────────────────────────────

    /**
     * Format: worldUid,worldName,x,y,z,ominous,facing
     * worldUid is a canonical UUID string (no commas in UUIDs).
     */
    public String toStorageString() {
        // Example: "<uuid>,world,10,-20,5,true,NORTH"; the field order must match the seven-part
        // branch of fromStorageString.
        return worldUid + "," + worldName + "," + x + "," + y + "," + z + "," + ominous + "," + facing.name();
    }

    public static VaultEntry fromStorageString(String s) {
        try {
            // The limit of 7 keeps any extra commas inside the last part. Exactly 6 parts selects
            // the legacy layout, and fewer than 6 fail on an index or parse and land in the catch.
            String[] parts = s.split(",", 7);
            if (parts.length == 6) {
                // Legacy format: worldUid,x,y,z,ominous,facing (no world name)
                UUID        uid     = UUID.fromString(parts[0]);
                int         x       = Integer.parseInt(parts[1]);
                int         y       = Integer.parseInt(parts[2]);
                int         z       = Integer.parseInt(parts[3]);
                boolean     ominous = Boolean.parseBoolean(parts[4]);
                BlockFace   facing  = BlockFace.valueOf(parts[5]);
                // Legacy lines carry no name, so it is taken from the world loaded right now, or
                // becomes "unknown".
                return new VaultEntry(uid, resolveWorldName(uid), x, y, z, ominous, facing);
            } else {
                // Normal format: worldUid,worldName,x,y,z,ominous,facing
                UUID        uid     = UUID.fromString(parts[0]);
                String      wName   = parts[1];
                int         x       = Integer.parseInt(parts[2]);
                int         y       = Integer.parseInt(parts[3]);
                int         z       = Integer.parseInt(parts[4]);
                boolean     ominous = Boolean.parseBoolean(parts[5]);
                BlockFace   facing  = BlockFace.valueOf(parts[6]);
                return new VaultEntry(uid, wName, x, y, z, ominous, facing);
            }
        } catch (Exception e) {
            // Corrupt line — callers should skip null values, not fail
            return null;
        }
    }

    /** Attempts to resolve a world name from a UUID; returns "unknown" if not loaded. */
    private static String resolveWorldName(UUID uid) {
        // Only loaded worlds are consulted, so a legacy line read before its world loads keeps
        // "unknown" in that entry.
        World w = Bukkit.getWorld(uid);
        return w != null ? w.getName() : "unknown";
    }

    @Override
    public String toString() {
        return String.format("[%s] %s x=%d y=%d z=%d facing=%s",
                getType(), worldName, x, y, z, facing.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VaultEntry v)) return false;
        // The ominous flag, facing and world name are ignored: two entries at the same block in
        // the same world UUID are equal.
        return x == v.x && y == v.y && z == v.z && worldUid.equals(v.worldUid);
    }

    @Override
    public int hashCode() {
        // x and y carry the same weight, so (1,2,3) and (2,1,3) in one world both hash to 31*h+96;
        // equals still tells them apart.
        return 31 * worldUid.hashCode() + 31 * x + 31 * y + z;
    }
}
