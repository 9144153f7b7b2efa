/*
 * Wires the plugin together at server start and tears it down at stop. On enable it ensures the
 * default config and data folder exist, then builds the three managers and hands them to the
 * command handlers. One VaultCommand instance serves five vault commands, while WorldScanCommand
 * and VaultDataCommand each get their own. On disable the vault manager is shut down first and the
 * scanned vaults are saved last.
 */
package com.lanrito;

import com.lanrito.commands.VaultCommand;
import com.lanrito.commands.VaultDataCommand;
import com.lanrito.commands.WorldScanCommand;
import com.lanrito.managers.ScanManager;
import com.lanrito.managers.UndoManager;
import com.lanrito.managers.VaultManager;

import org.bukkit.plugin.java.JavaPlugin;

public class LanritoPlugin extends JavaPlugin {

    private ScanManager  scanManager;
    private VaultManager vaultManager;
    private UndoManager  undoManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getDataFolder().mkdirs();

        // ScanManager and UndoManager must exist before VaultManager, because VaultManager takes
        // both in its constructor; the command objects then reuse these same instances.
        scanManager  = new ScanManager(this);
        undoManager  = new UndoManager();
        vaultManager = new VaultManager(this, scanManager, undoManager);

        WorldScanCommand worldScanCmd = new WorldScanCommand(this, scanManager);
        VaultCommand     vaultCmd     = new VaultCommand(this, vaultManager, scanManager, undoManager);
        VaultDataCommand vaultDataCmd = new VaultDataCommand(this, scanManager);

        // Each command name must be declared in plugin.yml, because getCommand returns null for an
        // undeclared name and the chained call would then throw.
        getCommand("worldscan").setExecutor(worldScanCmd);
        getCommand("worldscan").setTabCompleter(worldScanCmd);

        getCommand("vaultreset").setExecutor(vaultCmd);
        getCommand("vaultreset").setTabCompleter(vaultCmd);

        getCommand("vaultdelete").setExecutor(vaultCmd);
        getCommand("vaultdelete").setTabCompleter(vaultCmd);

        getCommand("vaultundo").setExecutor(vaultCmd);
        getCommand("vaultundo").setTabCompleter(vaultCmd);

        getCommand("vaultinterval").setExecutor(vaultCmd);
        getCommand("vaultinterval").setTabCompleter(vaultCmd);

        getCommand("vaultlist").setExecutor(vaultCmd);
        getCommand("vaultlist").setTabCompleter(vaultCmd);

        getCommand("vaultdata").setExecutor(vaultDataCmd);
        getCommand("vaultdata").setTabCompleter(vaultDataCmd);

        getLogger().info("Lanrito 1.5 enabled.");
        getLogger().info("Loaded " + scanManager.getVaults().size() + " saved vault(s).");
    }

    @Override
    public void onDisable() {
        // The null checks matter if onEnable failed before the managers were assigned, since
        // Bukkit can still call onDisable in that case.
        if (vaultManager != null) vaultManager.shutdown();
        if (scanManager  != null) scanManager.saveVaults();
        getLogger().info("Lanrito 1.5 disabled.");
    }

    public ScanManager  getScanManager()  { return scanManager;  }
    public VaultManager getVaultManager() { return vaultManager; }
    public UndoManager  getUndoManager()  { return undoManager;  }
}
