/*
 * Implements an admin command that starts, monitors and cancels a chunk scan for vaults, run by
 * ScanManager. The target world is the sending player's world, or the first loaded world for
 * console and other non-player senders. With no arguments the scan radius is derived from the
 * world border; "radius" takes an explicit value that is range-checked before it reaches the
 * manager. Status reads progress counters from the manager while a scan runs, and saved vault
 * counts otherwise.
 */
package com.lanrito.commands;

import com.lanrito.LanritoPlugin;
import com.lanrito.data.VaultEntry;
import com.lanrito.managers.ScanManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /worldscan          — auto-detect scan radius from the world border
 * /worldscan radius N — scan a manually specified radius in blocks
 * /worldscan status   — show current scan progress
 * /worldscan info     — show world border info
 * /worldscan cancel   — cancel a running scan
 */
public class WorldScanCommand implements CommandExecutor, TabCompleter {

    /**
     * The largest border diameter, in blocks, that the automatic scan accepts; a border of
     * 20,000,000 is refused, and the player is told to use /worldscan radius.
     */
    public static final long MAX_AUTO_BORDER = 10_000_000L;

    private final LanritoPlugin plugin;
    private final ScanManager      scanManager;

    public WorldScanCommand(LanritoPlugin plugin, ScanManager scanManager) {
        this.plugin      = plugin;
        this.scanManager = scanManager;
    }

    /**
     * Same rule as VaultDataCommand: non-player senders always pass, and players need
     * lanrito.admin.
     */
    private boolean lacksPermission(CommandSender sender) {
        if (!(sender instanceof Player)) return false;
        return !sender.hasPermission("lanrito.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd,
                             String label, String[] args) {
        if (lacksPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] You don't have permission.");
            return true;
        }

        // Bukkit.getWorlds() lists the loaded worlds, and index 0 is the server's main world, so
        // console scans and info always target that world.
        World world = sender instanceof Player p
            ? p.getWorld()
            : Bukkit.getWorlds().get(0);

        if (args.length == 0) {
            return handleAutoScan(sender, world);
        }

        // Every branch yields true, so Bukkit never shows the plugin.yml usage string for this
        // command.
        return switch (args[0].toLowerCase()) {
            case "status" -> { handleStatus(sender);                  yield true; }
            // Cancellation and its feedback are left entirely to the manager, which receives the
            // sender.
            case "cancel" -> { scanManager.cancelScan(sender);        yield true; }
            case "info"   -> { scanManager.getBorderInfo(world, sender); yield true; }
            case "radius" -> { handleRadius(sender, world, args);     yield true; }
            default       -> { showHelp(sender);                      yield true; }
        };
    }

    private boolean handleAutoScan(CommandSender sender, World world) {
        WorldBorder border     = world.getWorldBorder();
        double      size       = border.getSize();
        // The border size is a diameter, so a 6000-block border gives a radius of 3000.
        double      calcRadius = size / 2.0;

        // The diameter, not the radius, is compared, and the comparison is strict, so a border of
        // exactly 10,000,000 blocks is still scanned.
        if (size > MAX_AUTO_BORDER) {
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.RED  + " [Lanrito] World border too large to auto-scan.");
            sender.sendMessage(ChatColor.GRAY + " Border diameter: "
                    + ChatColor.WHITE + (long) size + " blocks");
            sender.sendMessage(ChatColor.YELLOW + " Specify a radius manually:");
            sender.sendMessage(ChatColor.WHITE  + " /worldscan radius <blocks>");
            sender.sendMessage(ChatColor.GRAY   + " Example: /worldscan radius 5000");
            sender.sendMessage(ChatColor.GOLD   + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            return true;
        }

        // The cast drops the fraction: a 6001-block border gives 3000.5, which is scanned as 3000.
        scanManager.startScan(sender, world, (long) calcRadius);
        return true;
    }

    private void handleRadius(CommandSender sender, World world, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /worldscan radius <blocks>");
            return;
        }

        try {
            // parseLong accepts only whole numbers; input such as "50.5" or "abc" throws and
            // reaches the catch below.
            long radius = Long.parseLong(args[1]);
            // 16 blocks is one chunk width, so smaller radii are rejected.
            if (radius < 16) {
                sender.sendMessage(ChatColor.RED + "[Lanrito] Radius must be at least 16 blocks.");
                return;
            }
            // This manual limit is checked on the radius and is separate from MAX_AUTO_BORDER,
            // which limits only the automatic border diameter.
            if (radius > 30_000_000L) {
                sender.sendMessage(ChatColor.RED + "[Lanrito] Radius too large (max 30,000,000 blocks).");
                return;
            }
            scanManager.startScan(sender, world, radius);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] Invalid radius — enter a whole number.");
        }
    }

    private void handleStatus(CommandSender sender) {
        if (!scanManager.isScanning()) {
            // When no scan is running, the status shows the vaults currently held by the manager,
            // split into normal and ominous.
            List<VaultEntry> all     = scanManager.getVaults();
            long normal  = scanManager.getNormalVaults().size();
            long ominous = scanManager.getOminousVaults().size();
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.YELLOW + " [Lanrito] Scan Status");
            sender.sendMessage(ChatColor.GRAY + " Status: " + ChatColor.GREEN  + "Idle");
            sender.sendMessage(ChatColor.GRAY + " Saved vaults: "
                    + ChatColor.WHITE + all.size());
            sender.sendMessage(ChatColor.GRAY + "   Normal:  "
                    + ChatColor.WHITE + normal);
            sender.sendMessage(ChatColor.GRAY + "   Ominous: "
                    + ChatColor.LIGHT_PURPLE + ominous);
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        } else {
            int processed = scanManager.getChunksProcessed();
            int total     = scanManager.getChunksTotal();
            // The multiplication is done in long so that processed * 100 cannot overflow int on
            // huge scans; for 250 of 1000 chunks this gives 25, and total 0 shows 0% instead of
            // dividing by zero.
            int percent   = total == 0 ? 0 : (int) (processed * 100L / total);
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.YELLOW + " [Lanrito] Scan In Progress");
            sender.sendMessage(ChatColor.GRAY + " Progress: "
                    + ChatColor.AQUA  + percent + "%"
                    + ChatColor.GRAY  + " (" + processed + "/" + total + " chunks)");
            // Counts every vault the manager holds at this moment while the scan is still running.
            sender.sendMessage(ChatColor.GRAY + " Vaults found so far: "
                    + ChatColor.WHITE + scanManager.getVaults().size());
            sender.sendMessage(ChatColor.GRAY + " Use /worldscan cancel to stop.");
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        }
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] /worldscan help");
        sender.sendMessage(ChatColor.WHITE + " /worldscan" + ChatColor.GRAY
                + " — auto-scan using world border");
        sender.sendMessage(ChatColor.WHITE + " /worldscan radius <blocks>" + ChatColor.GRAY
                + " — scan custom radius");
        sender.sendMessage(ChatColor.WHITE + " /worldscan status" + ChatColor.GRAY
                + " — scan progress / results");
        sender.sendMessage(ChatColor.WHITE + " /worldscan info" + ChatColor.GRAY
                + " — world border info");
        sender.sendMessage(ChatColor.WHITE + " /worldscan cancel" + ChatColor.GRAY
                + " — cancel running scan");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String alias, String[] args) {
        if (lacksPermission(sender)) return List.of();
        // Only the first argument is completed; no numbers are suggested after "radius", and the
        // prefix match is case-insensitive because the options are lower case.
        if (args.length == 1)
            return List.of("radius", "status", "info", "cancel").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        return List.of();
    }
}
