/*
 * Handles vaultreset, vaultdelete, vaultundo, vaultinterval and vaultlist, plus their tab
 * completion. onCommand checks permission once, then routes by the registered command name to a
 * handler. Each handler parses its arguments and either prints a help or info block or passes a
 * normalized mode string or number to VaultManager. Vault counts and lists are read from
 * ScanManager on every call, so output always reflects its current in-memory state. Every path
 * returns true, so Bukkit never prints the plugin.yml usage text.
 */
package com.lanrito.commands;

import com.lanrito.LanritoPlugin;
import com.lanrito.data.VaultEntry;
import com.lanrito.managers.ScanManager;
import com.lanrito.managers.UndoManager;
import com.lanrito.managers.VaultManager;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executor and tab completer for vaultreset, vaultdelete, vaultundo, vaultinterval and vaultlist.
 * Players need lanrito.admin for every one of them.
 */
public class VaultCommand implements CommandExecutor, TabCompleter {

    private final LanritoPlugin plugin;
    private final VaultManager     vaultManager;
    private final ScanManager      scanManager;
    private final UndoManager      undoManager;

    public VaultCommand(LanritoPlugin plugin, VaultManager vaultManager,
                        ScanManager scanManager, UndoManager undoManager) {
        this.plugin       = plugin;
        this.vaultManager = vaultManager;
        this.scanManager  = scanManager;
        this.undoManager  = undoManager;
    }

    // Non-player senders (e.g. the console) are always allowed.
    private boolean lacksPermission(CommandSender sender) {
        return sender instanceof Player && !sender.hasPermission("lanrito.admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same permission rule gates tab completion, so players without lanrito.admin see
        // neither results nor suggestions.
        if (lacksPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] You don't have permission.");
            return true;
        }

        // getName is the command's registered name rather than the typed label, so aliases reach
        // the same branch.
        switch (command.getName().toLowerCase()) {
            case "vaultreset"    -> handleReset(sender, args);
            case "vaultdelete"   -> handleDelete(sender, args);
            case "vaultundo"     -> vaultManager.undoLastOperation(sender);
            case "vaultinterval" -> handleInterval(sender, args);
            case "vaultlist"     -> handleList(sender, args);
            default              -> sender.sendMessage(ChatColor.RED + "[Lanrito] Unknown command.");
        }
        return true;
    }

    private void handleReset(CommandSender sender, String[] args) {
        // Reset and delete refuse to run, or even show help, while ScanManager holds no vaults;
        // vaultinterval and vaultlist have no such check.
        if (scanManager.getVaults().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No vaults in memory. Run /worldscan first.");
            return;
        }

        if (args.length == 0) {
            showResetHelp(sender);
            return;
        }

        switch (args[0].toLowerCase()) {
            // The mode is passed already lowercased, so VaultManager receives only the three exact
            // strings matched here; "ALL" becomes "all".
            case "all", "normal", "ominous" -> vaultManager.resetVaults(sender, args[0].toLowerCase());
            default -> showResetHelp(sender);
        }
    }

    private void showResetHelp(CommandSender sender) {
        // The counts are read fresh on each call, so the help shows the current totals rather than
        // numbers from an earlier scan.
        long total   = scanManager.getVaults().size();
        long normal  = scanManager.getNormalVaults().size();
        long ominous = scanManager.getOminousVaults().size();
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] /vaultreset");
        sender.sendMessage(ChatColor.GRAY + " Saved vaults: " + ChatColor.WHITE + total);
        sender.sendMessage(ChatColor.GRAY + "   Normal:  " + ChatColor.WHITE + normal);
        sender.sendMessage(ChatColor.GRAY + "   Ominous: " + ChatColor.LIGHT_PURPLE + ominous);
        sender.sendMessage(ChatColor.WHITE + " /vaultreset all" + ChatColor.GRAY + " — reset all vaults");
        sender.sendMessage(ChatColor.WHITE + " /vaultreset normal" + ChatColor.GRAY + " — reset normal only");
        sender.sendMessage(ChatColor.WHITE + " /vaultreset ominous" + ChatColor.GRAY + " — reset ominous only");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Mirrors handleReset: same empty check and mode parsing, but it routes to deleteVaults.
     */
    private void handleDelete(CommandSender sender, String[] args) {
        if (scanManager.getVaults().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No vaults in memory. Run /worldscan first.");
            return;
        }

        if (args.length == 0) {
            showDeleteHelp(sender);
            return;
        }

        switch (args[0].toLowerCase()) {
            case "all", "normal", "ominous" -> vaultManager.deleteVaults(sender, args[0].toLowerCase());
            default -> showDeleteHelp(sender);
        }
    }

    private void showDeleteHelp(CommandSender sender) {
        long total   = scanManager.getVaults().size();
        long normal  = scanManager.getNormalVaults().size();
        long ominous = scanManager.getOminousVaults().size();
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] /vaultdelete");
        sender.sendMessage(ChatColor.RED + " WARNING: This removes vault blocks from the world!");
        sender.sendMessage(ChatColor.GRAY + " Use /vaultundo to restore them (this session only).");
        sender.sendMessage(ChatColor.GRAY + " Saved vaults: " + ChatColor.WHITE + total);
        sender.sendMessage(ChatColor.GRAY + "   Normal:  " + ChatColor.WHITE + normal);
        sender.sendMessage(ChatColor.GRAY + "   Ominous: " + ChatColor.LIGHT_PURPLE + ominous);
        sender.sendMessage(ChatColor.WHITE + " /vaultdelete all" + ChatColor.GRAY + " — delete all");
        sender.sendMessage(ChatColor.WHITE + " /vaultdelete normal" + ChatColor.GRAY + " — delete normal only");
        sender.sendMessage(ChatColor.WHITE + " /vaultdelete ominous" + ChatColor.GRAY + " — delete ominous only");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    private void handleInterval(CommandSender sender, String[] args) {
        // With no argument the command shows the current settings instead of the help text.
        if (args.length == 0) { vaultManager.showIntervalInfo(sender); return; }

        switch (args[0].toLowerCase()) {
            case "on"   -> vaultManager.setIntervalEnabled(true,  sender);
            case "off"  -> vaultManager.setIntervalEnabled(false, sender);
            case "info" -> vaultManager.showIntervalInfo(sender);
            case "set"  -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /vaultinterval set <minutes>");
                    return;
                }
                try {
                    // Only the whole-number format is checked here; any range check on the minutes
                    // is left to setIntervalMinutes. An input of "1.5" or "abc" fails to parse and
                    // gets the error message.
                    long minutes = Long.parseLong(args[1]);
                    vaultManager.setIntervalMinutes(minutes, sender);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "[Lanrito] Invalid number — enter whole minutes.");
                }
            }
            default -> {
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] /vaultinterval help");
                sender.sendMessage(ChatColor.WHITE + " /vaultinterval on" + ChatColor.GRAY + " — enable auto-reset");
                sender.sendMessage(ChatColor.WHITE + " /vaultinterval off" + ChatColor.GRAY + " — disable auto-reset");
                sender.sendMessage(ChatColor.WHITE + " /vaultinterval set <min>" + ChatColor.GRAY + " — set interval");
                sender.sendMessage(ChatColor.WHITE + " /vaultinterval info" + ChatColor.GRAY + " — current settings");
                sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }
        }
    }

    private void handleList(CommandSender sender, String[] args) {
        List<VaultEntry> list;
        String listLabel;

        // Only the first argument selects the filter, and anything other than normal or ominous
        // falls back to all vaults. For example, "/vaultlist page 2" lists all vaults.
        if (args.length > 0 && args[0].equalsIgnoreCase("normal")) {
            list = scanManager.getNormalVaults();  listLabel = "normal";
        } else if (args.length > 0 && args[0].equalsIgnoreCase("ominous")) {
            list = scanManager.getOminousVaults(); listLabel = "ominous";
        } else {
            list = scanManager.getVaults();        listLabel = "all";
        }

        int page = 1;
        // The loop scans every argument for "page" followed by a value, so the last such pair
        // wins. A non-numeric value leaves the page unchanged, and zero or negative values become
        // 1.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("page") && i + 1 < args.length) {
                try { page = Math.max(1, Integer.parseInt(args[i + 1])); } catch (NumberFormatException ignored) {}
            }
        }

        int pageSize   = 10;
        // Ceiling division gives the page count; for 23 vaults that is ceil(2.3) = 3. An empty
        // list still counts as one page, so the header never shows "Page 1/0".
        int totalPages = list.isEmpty() ? 1 : (int) Math.ceil(list.size() / (double) pageSize);
        // Requests past the end are clamped to the last page. With 23 vaults, page 5 becomes 3, so
        // start = 20 and end = min(30, 23) = 23.
        page           = Math.min(page, totalPages);
        int start      = (page - 1) * pageSize;
        int end        = Math.min(start + pageSize, list.size());

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD
                + " [Lanrito] Vault List (" + listLabel + ")"
                + ChatColor.GRAY + " Page " + page + "/" + totalPages);
        sender.sendMessage(ChatColor.GRAY + " Total: " + list.size());

        if (list.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + " No vaults found. Run /worldscan first.");
        } else {
            // Entries are numbered by their index in the whole list plus one, so page 3 shows 21
            // to 23, not 1 to 3.
            for (int i = start; i < end; i++) {
                VaultEntry e         = list.get(i);
                ChatColor typeColor  = e.isOminous() ? ChatColor.LIGHT_PURPLE : ChatColor.WHITE;
                sender.sendMessage(ChatColor.GRAY + " " + (i + 1) + ". "
                        + typeColor + e.getType()
                        + ChatColor.GRAY + " | " + e.getWorldName()
                        + " | x=" + e.getX() + " y=" + e.getY() + " z=" + e.getZ()
                        + " | " + e.getFacing().name());
            }
            // The paging hint appears only when there is more than one page.
            if (totalPages > 1)
                sender.sendMessage(ChatColor.GRAY + " /vaultlist [normal|ominous] page <n> for more.");
        }
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (lacksPermission(sender)) return List.of();
        return switch (command.getName().toLowerCase()) {
            case "vaultreset"    -> args.length == 1 ? filter(List.of("all", "normal", "ominous"), args[0]) : List.of();
            case "vaultdelete"   -> args.length == 1 ? filter(List.of("all", "normal", "ominous"), args[0]) : List.of();
            // The second argument gets a placeholder hint only after "set"; any other combination
            // returns no suggestions.
            case "vaultinterval" -> args.length == 1 ? filter(List.of("on", "off", "set", "info"), args[0])
                : args.length == 2 && args[0].equalsIgnoreCase("set") ? List.of("<minutes>") : List.of();
            // "page" is offered only as the first word, so a "<page>" hint appears only when it is
            // typed first, as in "/vaultlist page".
            case "vaultlist"     -> args.length == 1 ? filter(List.of("all", "normal", "ominous", "page"), args[0])
                : args.length == 2 && args[0].equalsIgnoreCase("page") ? List.of("<page>") : List.of();
            default -> List.of();
        };
    }

    private List<String> filter(List<String> options, String prefix) {
        // The typed prefix is lowercased and the options are all lowercase, so matching ignores
        // case. An empty prefix matches every option.
        return options.stream().filter(s -> s.startsWith(prefix.toLowerCase())).toList();
    }
}
