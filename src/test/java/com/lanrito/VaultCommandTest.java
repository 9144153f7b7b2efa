package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

class VaultCommandTest extends LanritoTestBase {

    @Test
    void resetPutsEachVaultBackWithItsStateLootTableAndKey() {
        // Before any scan nothing is held in memory, so reset refuses.
        assertTrue(run("vaultreset all").contains("No vaults in memory. Run /worldscan first."));
        placeAndScan();
        // Alex stands 2 blocks from the normal vault, so its breaking stages go to alex; the
        // ominous vault at -20 30 40 is far away and shows none.
        run("join alex 12 64 -3");
        assertTrue(run("vaultreset all").contains("Resetting 2 vault(s)"));
        String out = tick(20);
        // After 20 ticks the ominous vault is air: a reset removes the block for a while before
        // putting it back.
        assertEquals(Material.AIR, block(-20, 30, 40).getType());
        out += tick(150);
        for (String stage : new String[] {"0.25", "0.55", "0.85"}) {
            assertTrue(out.contains("[to alex] block damage " + stage + " at 10, 64, -3"), stage);
        }
        assertFalse(out.contains("block damage 0.25 at -20, 30, 40"));
        // Each vault gets the loot table and key of its own kind as block-entity data.
        assertTrue(out.contains("Modified block data of 10, 64, -3 {config:{loot_table:\"minecraft:chests/trial_chambers/reward\","
                + "key_item:{id:\"minecraft:trial_key\",count:1}}}"));
        assertTrue(out.contains("Modified block data of -20, 30, 40 {config:{loot_table:\"minecraft:chests/trial_chambers/reward_ominous\","
                + "key_item:{id:\"minecraft:ominous_trial_key\",count:1}}}"));
        assertTrue(out.contains("Reset submitted: 2 vault(s) queued, 0 skipped"));
        assertTrue(out.contains("Verification passed: all 2 vault block(s) still present."));
        // Facing and ominous state are kept through the reset.
        assertEquals(BlockFace.EAST, vault(10, 64, -3).getFacing());
        assertFalse(vault(10, 64, -3).isOminous());
        assertEquals(BlockFace.SOUTH, vault(-20, 30, 40).getFacing());
        assertTrue(vault(-20, 30, 40).isOminous());

        // The removed vault is still held in memory, so it counts toward the reset but is skipped
        // once its block is not found.
        run("setblock 10 64 -3 air");
        assertTrue(run("vaultreset normal").contains("Resetting 1 vault(s)"));
        assertTrue(tick(150).contains("Reset submitted: 0 vault(s) queued, 1 skipped"));
    }

    @Test
    void deleteRemovesVaultsAndUndoBringsThemBackOnce() throws Exception {
        placeAndScan();
        // Delete finishes at once, without ticks, and drops the entry from vaults.yml straight
        // away.
        assertTrue(run("vaultdelete ominous").contains("Delete complete: 1 block(s) removed, 0 skipped."));
        assertEquals(Material.AIR, block(-20, 30, 40).getType());
        assertFalse(file("vaults.yml").contains(",-20,30,40,"));
        assertTrue(tick(20).contains("Verification passed: all 1 vault block(s) successfully removed."));

        // Undo puts back the deleted vault with its facing, ominous state, loot data and saved
        // line.
        String restored = run("vaultundo");
        assertTrue(restored.contains("Restored: 1 vault block(s)."));
        assertTrue(restored.contains("Modified block data of -20, 30, 40 {config:{loot_table:\"minecraft:chests/trial_chambers/reward_ominous\","
                + "key_item:{id:\"minecraft:ominous_trial_key\",count:1}}}"));
        assertEquals(BlockFace.SOUTH, vault(-20, 30, 40).getFacing());
        assertTrue(vault(-20, 30, 40).isOminous());
        assertTrue(file("vaults.yml").contains(",-20,30,40,true,SOUTH"));

        // Both vaults are deleted, then a new vault takes the normal one's spot, so undo skips
        // that position and keeps the new block facing west.
        run("vaultdelete all", "setblock 10 64 -3 vault[facing=west]");
        String undone = run("vaultundo");
        assertTrue(undone.contains("Restored: 1 vault block(s).") && undone.contains("Skipped:  1"));
        assertEquals(BlockFace.WEST, vault(10, 64, -3).getFacing());
        // An undo is used up once applied.
        assertTrue(run("vaultundo").contains("Nothing to undo."));
    }

    @Test
    void intervalIsSavedReadAgainAndResetsAllVaultsOnTime() throws Exception {
        placeAndScan();
        assertTrue(run("vaultinterval set 0").contains("Interval must be at least 1 minute."));
        assertTrue(run("vaultinterval set soon").contains("Invalid number"));
        assertTrue(run("vaultinterval set 1").contains("Interval set to 1 minute(s)."));
        assertTrue(run("vaultinterval on").contains("Auto-reset ENABLED. Resets every 1 minute(s)."));
        assertTrue(run("vaultinterval on").contains("Interval is already ON."));
        // Turning the timer on is written to config.yml at once, so it survives the restart below.
        assertTrue(file("config.yml").contains("enabled: true"));

        restart();
        assertTrue(run("vaultinterval info").contains("Auto-reset interval loaded: 1 min, timer started."));
        // 1 minute is 1200 ticks at 20 per second: nothing happens at tick 1199, and the reset
        // comes at tick 1200 after the restart.
        assertFalse(tick(1199).contains("Auto-reset triggered"));
        assertTrue(tick(1).contains("Resetting 2 vault(s)"));

        assertTrue(run("vaultinterval off").contains("Auto-reset DISABLED."));
        assertTrue(file("config.yml").contains("enabled: false"));
        // Off is saved as well, and no reset fires in the next 1300 ticks.
        assertFalse(tick(1300).contains("Auto-reset triggered"));
    }

    @Test
    void listFiltersAndShowsTenToAPage() {
        // Twelve vaults at x 0 to 11; those where x divides by 3 (0, 3, 6, 9) are ominous, so 4
        // are ominous and 8 normal, all facing the default NORTH.
        for (int x = 0; x < 12; x++) run("setblock " + x + " 64 0 vault[ominous=" + (x % 3 == 0) + "]");
        run("worldscan radius 16");
        tick(20);
        String first = run("vaultlist");
        // Ten to a page: here entry 10 is x=9 and entry 11 goes to page 2.
        assertTrue(first.contains("Page 1/2") && first.contains(" 10. OMINOUS | world | x=9 "));
        assertFalse(first.contains(" 11. "));
        // Page 9 is past the end and shows the last page, 2/2.
        String past = run("vaultlist page 9");
        assertTrue(past.contains("Page 2/2") && past.contains(" 12. NORMAL | world | x=11 y=64 z=0 | NORTH"));
        String ominous = run("vaultlist ominous");
        // Filtered lists count from 1 again: x=9 is the 4th ominous vault.
        assertTrue(ominous.contains("Total: 4") && ominous.contains(" 4. OMINOUS | world | x=9 "));
        assertTrue(run("vaultlist normal").contains("Total: 8"));
    }
}
