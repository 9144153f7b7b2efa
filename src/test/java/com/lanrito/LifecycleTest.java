/*
 * Exercises the plug-in's start and stop. A fresh start must write config.yml with 60 minutes and
 * answer each of its seven commands with a [Lanrito] line. A vaults.yml written by hand must then
 * be read at the next start and written back when the server stops.
 */
package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LifecycleTest extends LanritoTestBase {

    @Test
    void startAnswersEveryCommandLoadsSavedLinesAndStopWritesThemBack() throws Exception {
        assertTrue(file("config.yml").contains("minutes: 60"));
        for (String command : List.of("worldscan status", "vaultreset", "vaultdelete", "vaultundo",
                "vaultinterval", "vaultlist", "vaultdata")) {
            assertTrue(run(command).contains("[Lanrito]"), command);
        }

        // Stopped before writing, so the next start reads the test's file and the save made at
        // stop cannot replace it.
        server.stop();
        UUID world = server.getWorld().getUID();
        // Three lines: one with the world name, one with only six fields and no name, and one that
        // cannot be read, so 2 load and 1 counts as corrupt.
        Files.writeString(path("vaults.yml"), "vaults:\n- " + world + ",world,1,2,3,true,WEST\n- "
                + world + ",4,5,6,false,EAST\n- not,a,vault\n");
        start();
        assertTrue(run().contains("Loaded 2 vault entries (1 corrupt lines skipped)."));
        assertTrue(run("vaultlist").contains("NORMAL | world | x=4 y=5 z=6 | EAST"));

        server.stop();
        String saved = file("vaults.yml");
        assertTrue(saved.contains(world + ",world,1,2,3,true,WEST"));
        // The line that was read without a name is written back with the world's name filled in.
        assertTrue(saved.contains(world + ",world,4,5,6,false,EAST"));
        assertFalse(saved.contains("not,a,vault"));
    }
}
