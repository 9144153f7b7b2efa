/*
 * Checks exporting the vaults held in memory to vault-export.yml and importing them again, either
 * replacing memory or merging with it, along with the status report and the handling of bad usage
 * and a corrupt file.
 */
package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class VaultDataCommandTest extends LanritoTestBase {

    @Test
    void exportThenImportReplacingOrMerging() throws Exception {
        assertTrue(run("vaultdata import all").contains("No export file found."));
        assertTrue(run("vaultdata status").contains("Export file: NOT FOUND"));
        placeAndScan();
        assertTrue(run("vaultdata export").contains("Vaults exported: 2"));
        assertTrue(file("vault-export.yml").contains("|world|10|64|-3|EAST|NORMAL"));
        assertTrue(run("vaultdata status").contains("Export file: EXISTS"));

        // The normal vault is removed and a new one placed at 0 64 0 and scanned, so memory holds
        // the ominous vault and the new one.
        run("setblock 10 64 -3 air", "setblock 0 64 0 vault", "worldscan radius 48");
        tick(60);
        String merged = run("vaultdata import locations");
        // Merging adds the exported normal vault; the ominous one is already held, so the total is
        // 3.
        assertTrue(merged.contains("Loaded: 2 vault entry(ies)") && merged.contains("Total in memory: 3"));

        // Import all replaces memory with the file, dropping the vault at 0 64 0.
        assertTrue(run("vaultdata import all").contains("Total in memory: 2"));
        String list = run("vaultlist");
        assertTrue(list.contains("x=10 y=64 z=-3 | EAST") && !list.contains("x=0 y=64 z=0"));

        assertTrue(run("vaultdata import some").contains("Usage: /vaultdata import [all|locations]"));
        Files.writeString(path("vault-export.yml"), "vaults:\n- nonsense\n- a|b|1|2|3|EAST|NORMAL\n");
        // Neither line reads as an entry, so the import fails and memory keeps its vaults.
        assertTrue(run("vaultdata import all").contains("Import failed — file is corrupt or empty."));
        assertFalse(run("vaultlist").contains("Total: 0"));
    }
}
