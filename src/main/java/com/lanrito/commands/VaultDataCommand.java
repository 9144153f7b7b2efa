/*
 * Implements an admin command that moves vault records between the scan manager's in-memory list
 * and vault-export.yml in the plugin's data folder, and reports counts. onCommand checks
 * permission first, then dispatches on the lower-cased first argument. Export and import hand the
 * file work to ScanManager and turn its integer result into chat messages. Import checks that the
 * file exists before calling the manager, and status reads the file's metadata directly. Tab
 * completion uses the same permission check and a shared prefix filter.
 */
package com.lanrito.commands;

import com.lanrito.LanritoPlugin;
import com.lanrito.managers.ScanManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /vaultdata export  — saves all loaded vaults to vault-export.yml
 * /vaultdata import  — reads vault-export.yml and repopulates the vault list
 * /vaultdata status  — shows memory counts and export file info
 */
public class VaultDataCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only to locate the data folder where vault-export.yml is looked up.
     */
    private final LanritoPlugin plugin;
    private final ScanManager      scanManager;

    public VaultDataCommand(LanritoPlugin plugin, ScanManager scanManager) {
        this.plugin      = plugin;
        this.scanManager = scanManager;
    }

    // ── Permission helper ─────────────────────────────────────────────────

    private boolean lacksPermission(CommandSender sender) {
        // Console, command blocks and other non-player senders always pass; only players need
        // lanrito.admin.
        if (!(sender instanceof Player)) return false;
        return !sender.hasPermission("lanrito.admin");
    }

    // ── Command handler ───────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command cmd,
                             String label, String[] args) {
        // The permission check runs before any argument is read, so an unauthorised player gets
        // the same refusal whatever subcommand they typed.
        if (lacksPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] You don't have permission.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lower-casing lets "EXPORT" or "Status" match; any unrecognised word falls through to the
        // help text.
        switch (args[0].toLowerCase()) {
            case "export" -> handleExport(sender);
            case "import" -> handleImport(sender, args);
            case "status" -> handleStatus(sender);
            default       -> showHelp(sender);
        }

        // Every path returns true, so Bukkit never prints the command's usage string from
        // plugin.yml.
        return true;
    }

    // ── Sub-command handlers ──────────────────────────────────────────────

    /**
     * Exports all currently loaded vaults to vault-export.yml.
     */
    private void handleExport(CommandSender sender) {
        // A negative count means the export failed; zero is a valid result and is reported as a
        // completed export of 0 vaults.
        int count = scanManager.exportVaults();

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        if (count < 0) {
            sender.sendMessage(ChatColor.RED + " [Lanrito] Export failed — check server logs.");
        } else {
            sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Lanrito] Export Complete");
            sender.sendMessage(ChatColor.GRAY  + " Vaults exported: " + ChatColor.WHITE  + count);
            // This path is literal text, separate from the File objects built in handleImport and
            // handleStatus, so renaming the file means editing all of these places.
            sender.sendMessage(ChatColor.GRAY  + " File: plugins/Lanrito/vault-export.yml");
            sender.sendMessage(ChatColor.GRAY  + " Use /vaultdata import to restore from this file.");
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Imports vaults from vault-export.yml.
     *
     * Two modes (defaults to "all"; listed when an unknown mode is given):
     *   /vaultdata import all       — replace current list with file data
     *   /vaultdata import locations — merge file data with what's in memory
     *                                 (skips locations already present)
     */
    private void handleImport(CommandSender sender, String[] args) {
        // Determine import mode
        String mode = "all";
        // With only "import" given, mode stays "all"; any other mode word prints usage and stops
        // before the file is touched.
        if (args.length >= 2) {
            // After this check, mode passed to importVaults is always exactly "all" or
            // "locations", whatever case the player typed.
            mode = args[1].toLowerCase();
            if (!mode.equals("all") && !mode.equals("locations")) {
                sender.sendMessage(ChatColor.RED + "[Lanrito] Usage: /vaultdata import [all|locations]");
                sender.sendMessage(ChatColor.GRAY + " all       — replace current data with file data");
                sender.sendMessage(ChatColor.GRAY + " locations — merge file data, skip duplicates");
                return;
            }
        }

        // Checked here so that a missing file gets the hint to run export first rather than only
        // the generic failure from importVaults.
        File exportFile = new File(plugin.getDataFolder(), "vault-export.yml");
        if (!exportFile.exists()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No export file found.");
            sender.sendMessage(ChatColor.GRAY + " Run /vaultdata export first to create one.");
            return;
        }

        int result = scanManager.importVaults(mode);

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        // Only -1 and -2 are treated as failure codes; every other value is shown as the number of
        // entries loaded.
        switch (result) {
            case -1 -> sender.sendMessage(ChatColor.RED + " [Lanrito] Import failed — file not found.");
            case -2 -> {
                sender.sendMessage(ChatColor.RED  + " [Lanrito] Import failed — file is corrupt or empty.");
                sender.sendMessage(ChatColor.GRAY + " Check vault-export.yml manually.");
            }
            default -> {
                sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Lanrito] Import Complete");
                sender.sendMessage(ChatColor.GRAY + " Mode:   " + ChatColor.WHITE  + mode);
                sender.sendMessage(ChatColor.GRAY + " Loaded: " + ChatColor.WHITE  + result + " vault entry(ies)");
                // Read after the import, so in locations mode this total also counts entries that
                // were already in memory.
                sender.sendMessage(ChatColor.GRAY + " Total in memory: "
                        + ChatColor.YELLOW + scanManager.getVaults().size());
                sender.sendMessage(ChatColor.GRAY
                        + " Note: Worlds must be loaded for vault operations to work.");

                // The reset hint is shown only after a full replace, not after a merge.
                if ("all".equals(mode)) {
                    sender.sendMessage(ChatColor.GRAY
                            + " Run /vaultreset all to refresh vault states.");
                }
            }
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Shows current vault data status — memory count vs file last-modified.
     */
    private void handleStatus(CommandSender sender) {
        // Built from the same folder and name as in handleImport, so both report on the same file.
        File exportFile = new File(plugin.getDataFolder(), "vault-export.yml");

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] Data Status");

        // In-memory vault count
        sender.sendMessage(ChatColor.GRAY + " Vaults in memory: "
                + ChatColor.WHITE + scanManager.getVaults().size());
        // Normal and ominous counts come from separate manager lists and are shown under the
        // overall total.
        sender.sendMessage(ChatColor.GRAY + "   Normal:  "
                + ChatColor.WHITE + scanManager.getNormalVaults().size());
        sender.sendMessage(ChatColor.GRAY + "   Ominous: "
                + ChatColor.LIGHT_PURPLE + scanManager.getOminousVaults().size());

        // File status
        if (exportFile.exists()) {
            // SimpleDateFormat uses the server's default time zone, so the time shown is
            // server-local.
            String lastMod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(exportFile.lastModified()));
            sender.sendMessage(ChatColor.GRAY + " Export file: "
                    + ChatColor.GREEN + "EXISTS");
            sender.sendMessage(ChatColor.GRAY + " Last modified: "
                    + ChatColor.WHITE + lastMod);
            // Integer division rounds down: a 1500-byte file shows as 1 KB, and anything under
            // 1024 bytes shows as 0 KB.
            sender.sendMessage(ChatColor.GRAY + " Size: "
                    + ChatColor.WHITE + (exportFile.length() / 1024) + " KB");
        } else {
            sender.sendMessage(ChatColor.GRAY + " Export file: "
                    + ChatColor.RED + "NOT FOUND");
            sender.sendMessage(ChatColor.GRAY + " Run /vaultdata export to create one.");
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Reached both for a bare /vaultdata and for an unknown subcommand.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] /vaultdata help");
        sender.sendMessage(ChatColor.WHITE + " /vaultdata export"
                + ChatColor.GRAY  + " — save vaults to vault-export.yml");
        sender.sendMessage(ChatColor.WHITE + " /vaultdata import all"
                + ChatColor.GRAY  + " — replace memory with file data");
        sender.sendMessage(ChatColor.WHITE + " /vaultdata import locations"
                + ChatColor.GRAY  + " — merge file data (skip dupes)");
        sender.sendMessage(ChatColor.WHITE + " /vaultdata status"
                + ChatColor.GRAY  + " — show memory & file info");
        sender.sendMessage(ChatColor.GRAY  + " Export file: plugins/Lanrito/vault-export.yml");
        sender.sendMessage(ChatColor.GOLD  + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ── Tab completion ────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String alias, String[] args) {
        // Players without lanrito.admin get no suggestions, which matches the refusal in
        // onCommand.
        if (lacksPermission(sender)) return List.of();
        if (args.length == 1)
            return filter(List.of("export", "import", "status"), args[0]);
        // Mode suggestions appear only in second position after "import", matched
        // case-insensitively.
        if (args.length == 2 && args[0].equalsIgnoreCase("import"))
            return filter(List.of("all", "locations"), args[1]);
        return List.of();
    }

    /**
     * The options are all lower case and the typed prefix is lower-cased, so "IM" suggests
     * "import"; an empty prefix matches every option.
     */
    private List<String> filter(List<String> options, String prefix) {
        return options.stream()
                .filter(s -> s.startsWith(prefix.toLowerCase()))
                .toList();
    }
}
