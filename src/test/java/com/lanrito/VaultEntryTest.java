/*
 * Checks the comma-separated line a vault entry is stored as: a round trip keeps every field, bad
 * lines read as null, and entries count as equal when only their world and block position match.
 */
package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import com.lanrito.data.VaultEntry;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

class VaultEntryTest extends LanritoTestBase {

    @Test
    void storageLinesRoundTripAndBadLinesReadAsNull() {
        UUID world = server.getWorld().getUID();
        VaultEntry entry = new VaultEntry(world, "world", -5, 70, 12, true, BlockFace.WEST);
        // Written to a line and read back, the entry prints the same and keeps its ominous loot
        // table.
        VaultEntry back = VaultEntry.fromStorageString(entry.toStorageString());
        assertEquals(entry.toString(), back.toString());
        assertEquals("minecraft:chests/trial_chambers/reward_ominous", back.getLootTable());

        // A UUID of no loaded world still parses, with the name "unknown", and six fields without
        // a name are accepted.
        assertEquals("unknown", VaultEntry.fromStorageString(UUID.randomUUID() + ",1,2,3,false,NORTH").getWorldName());
        // Empty text, a world field that is not a UUID, a coordinate that is not a number, an
        // unknown facing and too few fields each give null.
        for (String bad : new String[] {"", "world,world,1,2,3,true,WEST", world + ",world,1,2,three,true,WEST",
                world + ",world,1,2,3,true,SIDEWAYS", world + ",1,2,3"}) {
            assertNull(VaultEntry.fromStorageString(bad), bad);
        }
    }

    @Test
    void entriesAreEqualByPlaceAndWorldAlone() {
        UUID world = server.getWorld().getUID();
        VaultEntry entry = new VaultEntry(world, "world", 1, 2, 3, false, BlockFace.NORTH);
        // Differs in name, ominous state and facing, yet is equal and hashes the same.
        VaultEntry sameBlock = new VaultEntry(world, "renamed", 1, 2, 3, true, BlockFace.SOUTH);
        assertEquals(entry, sameBlock);
        assertEquals(entry.hashCode(), sameBlock.hashCode());
        // A different world or one block apart makes entries unequal.
        assertNotEquals(entry, new VaultEntry(UUID.randomUUID(), "world", 1, 2, 3, false, BlockFace.NORTH));
        assertNotEquals(entry, new VaultEntry(world, "world", 1, 2, 4, false, BlockFace.NORTH));
    }
}
