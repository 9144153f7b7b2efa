package com.lanrito;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.Vault;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Loads the plug-in from the class path into the stand-in server, as the server itself does, in a fresh folder. */
abstract class LanritoTestBase {

    @TempDir
    File folder;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, getClass().getClassLoader());
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs console lines and returns what was printed since the last look. */
    String run(String... lines) {
        for (String line : lines) server.run(line);
        return server.takeOutput();
    }

    String tick(int ticks) {
        server.tick(ticks);
        return server.takeOutput();
    }

    Path path(String name) {
        return new File(folder, "plugins/Lanrito/" + name).toPath();
    }

    String file(String name) throws IOException {
        return Files.readString(path(name));
    }

    Block block(int x, int y, int z) {
        return server.getWorld().getBlockAt(x, y, z);
    }

    Vault vault(int x, int y, int z) {
        return (Vault) block(x, y, z).getBlockData();
    }

    /** A normal vault facing east at 10 64 -3 and an ominous one facing south at -20 30 40, scanned and saved. */
    String placeAndScan() {
        run("setblock 10 64 -3 vault[facing=east]", "setblock -20 30 40 vault[facing=south,ominous=true]",
                "worldscan radius 48");
        return tick(60);
    }
}
