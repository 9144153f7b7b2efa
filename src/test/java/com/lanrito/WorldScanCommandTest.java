/*
 * Runs world scans and checks how their size is chosen from the border or a given radius and
 * checked, that the vaults found are counted by kind and saved, and how status, cancel, info and
 * help answer. Cancel tests stop a scan at set ticks and check that saved data stays until a scan
 * finishes.
 */
package com.lanrito;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldScanCommandTest extends LanritoTestBase {

    @Test
    void scanFromTheBorderFindsAndSavesBothKinds() throws Exception {
        // At the default border of 59999968 blocks a plain scan refuses.
        assertTrue(run("worldscan").contains("World border too large to auto-scan."));

        run("worldborder set 200", "setblock 10 64 -3 vault[facing=east]",
                "setblock -20 30 40 vault[facing=south,ominous=true]");
        String started = run("worldscan");
        // Border 200 gives radius 100; 196 is 14 by 14 chunks, which matches chunk -7
        // (floorDiv(-100, 16)) through 6 (floorDiv(100, 16)) on each axis.
        assertTrue(started.contains("Radius: 100 blocks") && started.contains("Chunks to scan: 196"));
        String done = tick(120);
        assertTrue(done.contains("Scanning... 50%"));
        assertTrue(done.contains("Normal vaults:  1") && done.contains("Ominous vaults: 1") && done.contains("Total: 2"));
        String saved = file("vaults.yml");
        // Each kind is saved with its position, ominous flag and facing.
        assertTrue(saved.contains(",world,10,64,-3,false,EAST") && saved.contains(",world,-20,30,40,true,SOUTH"));
    }

    @Test
    void radiusIsCheckedBeforeAScanStarts() {
        // Radius 15 is below the 16-block minimum, and 30000001 is over the limit.
        assertTrue(run("worldscan radius 15").contains("Radius must be at least 16 blocks."));
        assertTrue(run("worldscan radius 30000001").contains("Radius too large"));
        assertTrue(run("worldscan radius ten").contains("enter a whole number"));
        assertTrue(run("worldscan radius").contains("Usage: /worldscan radius <blocks>"));
        // 16 blocks gives 3 by 3 chunks, -1 through 1 on each axis.
        assertTrue(run("worldscan radius 16").contains("Chunks to scan: 9"));
    }

    @Test
    void statusCancelInfoAndHelp() {
        placeAndScan();
        String idle = run("worldscan status");
        assertTrue(idle.contains("Status: Idle") && idle.contains("Saved vaults: 2") && idle.contains("Ominous: 1"));

        run("setblock 10 64 -3 air", "worldscan radius 48");
        // The scan just started is still running before any tick.
        assertTrue(run("worldscan status").contains("Scan In Progress"));
        assertTrue(run("worldscan cancel").contains("Scan cancelled. Previous vault data has been kept."));
        tick(60);
        // After the cancel the 2 saved vaults stay, even though one was removed.
        assertTrue(run("worldscan status").contains("Saved vaults: 2"));

        // Cancelled once every chunk is loaded, before the result is committed.
        run("worldscan radius 16");
        tick(7);
        run("worldscan cancel");
        tick(30);
        assertTrue(run("worldscan status").contains("Saved vaults: 2"));
        assertTrue(run("worldscan cancel").contains("No scan in progress."));

        // Cancelled at the same point and started again at once, the new scan alone finishes.
        run("worldscan radius 16");
        tick(6);
        run("worldscan cancel", "worldscan radius 48");
        String again = tick(60);
        // Only the new scan reports, finding the 1 vault left; a "Total: 0" would come from the
        // cancelled scan.
        assertTrue(again.contains("Total: 1") && !again.contains("Total: 0"), again);
        assertTrue(run("worldscan status").contains("Saved vaults: 1"));

        // The border was never changed in this test, so info shows the default diameter.
        assertTrue(run("worldscan info").contains("Border diameter: 59999968 blocks"));
        assertTrue(run("worldscan sideways").contains("/worldscan help"));
    }
}
