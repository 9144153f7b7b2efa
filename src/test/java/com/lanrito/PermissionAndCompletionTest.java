/*
 * Checks tab completion for every command and word, and that only operators may run the commands
 * or get completions for them. Each case types a line ending in a tab and compares the
 * space-separated answer.
 */
package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PermissionAndCompletionTest extends LanritoTestBase {

    @Test
    void everyCommandCompletesItsWords() {
        Map<String, String> completions = Map.ofEntries(
                Map.entry("worldscan ", "radius status info cancel"),
                Map.entry("worldscan ST", "status"),
                Map.entry("vaultreset ", "all normal ominous"),
                Map.entry("vaultdelete o", "ominous"),
                Map.entry("vaultundo ", ""),
                Map.entry("vaultinterval ", "on off set info"),
                Map.entry("vaultinterval set ", "<minutes>"),
                Map.entry("vaultlist ", "all normal ominous page"),
                Map.entry("vaultlist page ", "<page>"),
                Map.entry("vaultdata ", "export import status"),
                Map.entry("vaultdata import l", "locations"));
        // An empty run first takes the start-up output, so each later run returns only its
        // completion line.
        run();
        // The trailing tab asks for completions of the typed text; "ST" giving status shows the
        // prefix match ignores case.
        completions.forEach((typed, expected) -> assertEquals(expected, run(typed + "\t").trim(), typed));
    }

    @Test
    void onlyOperatorsMayUseOrCompleteTheCommands() {
        run("join steve 0 64 0");
        for (String command : new String[] {"worldscan", "vaultreset all", "vaultdelete all", "vaultundo",
                "vaultinterval on", "vaultlist", "vaultdata export"}) {
            // Each command is refused with the same message, sent only to steve.
            assertEquals("[to steve] [Lanrito] You don't have permission.", run("as steve " + command).trim(), command);
        }
        // Without permission, completion offers nothing at all.
        assertEquals("", run("as steve vaultlist \t").trim());

        run("op steve");
        assertTrue(run("as steve vaultlist").contains("[to steve]  [Lanrito] Vault List (all)"));
        // After op, the same player gets both the command and its completions.
        assertEquals("all normal ominous page", run("as steve vaultlist \t").trim());
    }
}
