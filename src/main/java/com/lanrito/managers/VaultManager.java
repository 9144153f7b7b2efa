/*
 * Manages scanned vault blocks: it resets them with a staged crack animation, deletes them while
 * recording an undo snapshot, restores the last delete, and runs a repeating auto-reset timer.
 * Every operation gets its targets from ScanManager through resolveTargets. Resets are scheduled
 * as chains of delayed tasks, staggered 8 ticks apart, followed by a delayed summary and a later
 * verification pass. Deletes happen at once, hand the removed entries to UndoManager and drop them
 * from ScanManager's list, and undoLastOperation puts them back. Interval state lives in two
 * fields mirrored to the plugin config; the constructor loads it and may start the timer, which
 * shutdown cancels.
 */
package com.lanrito.managers;

import com.lanrito.LanritoPlugin;
import com.lanrito.data.VaultEntry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class VaultManager {

    private final LanritoPlugin plugin;
    private final ScanManager scanManager;
    private final UndoManager undoManager;

    /**
     * Mirrors the config key interval.enabled, and the running timer also checks it on every tick,
     * so clearing it stops auto-resets even if the task were still scheduled.
     */
    private boolean intervalEnabled;
    private long intervalMinutes;
    /**
     * The handle of the repeating auto-reset task, or null after stopIntervalTask has cancelled
     * it.
     */
    private BukkitTask intervalTask;

    /**
     * The two defaults are overwritten straight away by loadIntervalConfig, which may also start
     * the timer here, so the plugin's config must already be readable when this runs.
     */
    public VaultManager(LanritoPlugin plugin, ScanManager scanManager, UndoManager undoManager) {
        this.plugin = plugin;
        this.scanManager = scanManager;
        this.undoManager = undoManager;
        this.intervalEnabled = false;
        this.intervalMinutes = 60L;
        loadIntervalConfig();
    }

    public boolean isIntervalEnabled() {
        return intervalEnabled;
    }

    public long getIntervalMinutes() {
        return intervalMinutes;
    }


    /**
     * Returns right after scheduling; all block changes happen in later ticks. With three valid
     * vaults the resets start at ticks 0, 8 and 16, delay ends at 24, the summary is sent at tick
     * 64 and the verification at tick 144.
     */
    public void resetVaults(CommandSender sender, String type) {
        List<VaultEntry> targets = resolveTargets(type);
        String label = type.toLowerCase();

        if (targets.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No " + label + " vaults found. Run /worldscan first.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] Resetting " + label + " vaults...");
        sender.sendMessage(ChatColor.GRAY + " Resetting " + targets.size() + " vault(s) with visual effect.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        int delay = 0;
        int queued = 0;
        int skipped = 0;
        List<VaultEntry> processedEntries = new ArrayList<>();

        for (VaultEntry entry : targets) {
            Location loc = entry.getLocation();
            // An entry with no location or an unloaded world is counted as skipped before getBlock
            // is called on it.
            if (loc == null || loc.getWorld() == null) {
                skipped++;
                continue;
            }
            Block block = loc.getBlock();
            // A block that is no longer a vault, for example one broken since the scan, is skipped
            // and does not use up a delay slot.
            if (block.getType() != Material.VAULT) {
                skipped++;
                continue;
            }
            scheduleVaultReset(block, entry, delay);
            processedEntries.add(entry);
            // Each reset chain runs for 23 ticks, so with an 8-tick stagger consecutive animations
            // overlap but start one after another.
            delay += 8;
            queued++;
        }

        final int finalQueued = queued;
        final int finalSkipped = skipped;
        new BukkitRunnable() {
            @Override
            public void run() {
                // Sent 40 ticks after the last start, when the last chain (23 ticks long) has
                // already finished.
                sender.sendMessage(ChatColor.GREEN + "[Lanrito] Reset submitted: " + finalQueued + " vault(s) queued, " + finalSkipped + " skipped (world not loaded / block mismatch).");
            }
        }.runTaskLater(plugin, delay + 40L);

        // Copied so the verification task works on the list as it stood when the resets were
        // queued.
        List<VaultEntry> toVerify = new ArrayList<>(processedEntries);
        new BukkitRunnable() {
            @Override
            public void run() {
                verifyResets(sender, toVerify);
            }
        }.runTaskLater(plugin, delay + 120L);
    }

    /**
     * Checks only that each block is still a VAULT, not its loot config. A null location counts as
     * missing here, whereas verifyDeletes counts it as ok.
     */
    private void verifyResets(CommandSender sender, List<VaultEntry> entries) {
        int ok = 0;
        int missing = 0;
        for (VaultEntry e : entries) {
            Location loc = e.getLocation();
            if (loc == null) {
                missing++;
                continue;
            }
            if (loc.getBlock().getType() == Material.VAULT) {
                ok++;
            } else {
                missing++;
            }
        }
        if (missing == 0) {
            sender.sendMessage(ChatColor.GREEN + "[Lanrito] ✔ Verification passed: all " + ok + " vault block(s) still present.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "[Lanrito] ⚠ Verification: " + ok + " ok, " + missing + " vault block(s) missing after reset.");
            sender.sendMessage(ChatColor.GRAY + " Those blocks may have been broken or are in an unloaded chunk.");
        }
    }

    /**
     * Timeline relative to delayTicks: crack 0.25 at 0, 0.55 at +6, 0.85 at +12, block removed at
     * +18, vault put back and reconfigured at +23. The block type is checked only at the start and
     * at +18.
     */
    private void scheduleVaultReset(Block block, VaultEntry entry, int delayTicks) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (block.getType() != Material.VAULT) return;

                // Captured before the block is cleared so facing, the ominous flag and the other
                // state can be put back on the new block.
                BlockData savedData = block.getBlockData();
                // Derived from the location so every crack stage for this block uses the same id.
                // The mask clears the sign bit; a hash of -5 becomes 2147483643.
                int entityId = block.getLocation().hashCode() & 0x7FFFFFFF;

                sendCrack(block, 0.25f, entityId);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sendCrack(block, 0.55f, entityId);
                    }
                }.runTaskLater(plugin, 6L);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sendCrack(block, 0.85f, entityId);
                    }
                }.runTaskLater(plugin, 12L);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // If the vault was broken during the animation, the chain stops here and
                        // nothing is removed or recreated.
                        if (block.getType() != Material.VAULT) return;

                        Location loc = block.getLocation();
                        // Physics is off here and in the later setType calls, so neighbouring
                        // blocks get no update from the swap.
                        block.setType(Material.AIR, false);

                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // Placing the vault again gives it a fresh block entity; the saved
                                // block data is reapplied, then the command below writes the
                                // scanned loot table and key item into that entity's config.
                                block.setType(Material.VAULT, false);

                                block.setBlockData(savedData, false);

                                String lootTable = entry.getLootTable();
                                // The key item follows the entry's ominous flag, not the restored
                                // block data.
                                String keyItem = entry.isOminous()
                                        ? "minecraft:ominous_trial_key"
                                        : "minecraft:trial_key";

                                String cmd = String.format(
                                        "data merge block %d %d %d {config:{loot_table:\"%s\",key_item:{id:\"%s\",count:1}}}",
                                        loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                                        lootTable, keyItem
                                );
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);

                                // Uses the block's current type, which is VAULT again by this
                                // point, to pick the break particles.
                                loc.getWorld().playEffect(loc, Effect.STEP_SOUND, block.getType());
                                loc.getWorld().playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
                            }
                        }.runTaskLater(plugin, 5L);
                    }
                }.runTaskLater(plugin, 18L);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    /**
     * Sends the crack overlay only to players within 24 blocks; it is a client-side display and
     * does not change the block.
     */
    private void sendCrack(Block block, float progress, int entityId) {
        Location loc = block.getLocation();
        for (Player player : loc.getNearbyPlayers(24.0)) {
            player.sendBlockDamage(loc, progress, entityId);
        }
    }

    /**
     * Unlike a reset, removal happens at once inside the loop, so the summary counts are final
     * when sent.
     */
    public void deleteVaults(CommandSender sender, String type) {
        List<VaultEntry> targets = resolveTargets(type);
        String label = type.toLowerCase();

        if (targets.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No " + label + " vaults found. Run /worldscan first.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] Deleting " + label + " vaults...");
        sender.sendMessage(ChatColor.GRAY + " This removes the vault blocks from the world.");
        sender.sendMessage(ChatColor.GRAY + " Use /vaultundo to restore them.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        List<VaultEntry> deleted = new ArrayList<>();
        List<VaultEntry> skipped = new ArrayList<>();

        for (VaultEntry entry : targets) {
            Location loc = entry.getLocation();
            if (loc == null || loc.getWorld() == null) {
                skipped.add(entry);
                continue;
            }
            Block block = loc.getBlock();
            if (block.getType() != Material.VAULT) {
                skipped.add(entry);
                continue;
            }
            block.setType(Material.AIR, false);
            deleted.add(entry);
        }

        // The snapshot and the scan-list update are skipped when nothing was removed, so an
        // all-skipped delete pushes no empty undo entry.
        if (!deleted.isEmpty()) {
            undoManager.saveSnapshot(UndoManager.OperationType.DELETE, deleted, label);
            // Removed entries leave the scan list and the list is saved, so later resets and
            // deletes no longer target them until an undo restores them.
            scanManager.removeVaults(deleted);
            scanManager.saveVaults();
        }

        int dCount = deleted.size();
        int sCount = skipped.size();

        sender.sendMessage(ChatColor.GREEN + "[Lanrito] Delete complete: " + dCount
                + " block(s) removed, " + sCount + " skipped.");
        if (dCount > 0) {
            sender.sendMessage(ChatColor.GRAY + " Run /vaultundo within this session to restore them.");
        }

        new BukkitRunnable() {
            // Runs one second later on the same deleted list to confirm the blocks are still air.
            @Override public void run() { verifyDeletes(sender, deleted); }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * Only AIR counts as removed; any other block, not just a vault, is reported as still being a
     * VAULT.
     */
    private void verifyDeletes(CommandSender sender, List<VaultEntry> deleted) {
        int ok = 0, still = 0;
        for (VaultEntry e : deleted) {
            Location loc = e.getLocation();
            if (loc == null) { ok++; continue; }
            if (loc.getBlock().getType() == Material.AIR) ok++;
            else still++;
        }
        if (still == 0) {
            sender.sendMessage(ChatColor.GREEN + "[Lanrito] ✔ Verification passed: all "
                    + ok + " vault block(s) successfully removed.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "[Lanrito] ⚠ Verification: "
                    + ok + " removed ok, " + still + " block(s) still appear as VAULT.");
            sender.sendMessage(ChatColor.GRAY + " This can happen if the chunk reloaded. Try again if needed.");
        }
    }

    /**
     * Pops the newest snapshot whatever its type; only a DELETE snapshot is acted on, and any
     * other type is consumed with no blocks changed and no message sent.
     */
    public void undoLastOperation(CommandSender sender) {
        if (!undoManager.hasSnapshot()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] Nothing to undo.");
            return;
        }

        UndoManager.UndoSnapshot snap = undoManager.pop();

        if (snap.getType() == UndoManager.OperationType.DELETE) {
            List<VaultEntry> restored = new ArrayList<>();
            List<VaultEntry> failed = new ArrayList<>();

            for (VaultEntry entry : snap.getEntries()) {
                Location loc = entry.getLocation();
                if (loc == null || loc.getWorld() == null) {
                    failed.add(entry);
                    continue;
                }
                Block block = loc.getBlock();
                // A vault is put back only where the spot is still air, so anything placed there
                // since the delete is left untouched.
                if (block.getType() != Material.AIR) {
                    failed.add(entry);
                    continue;
                }
                block.setType(Material.VAULT, false);
                // Only facing and the ominous flag come from the entry; other vault state starts
                // from the default block data.
                if (block.getBlockData() instanceof Vault vd) {
                    vd.setFacing(entry.getFacing());
                    vd.setOminous(entry.isOminous());
                    block.setBlockData(vd, false);
                }
                // The new block entity has the default config, so the entry's loot table and key
                // item are written back as a reset does.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), String.format(
                        "data merge block %d %d %d {config:{loot_table:\"%s\",key_item:{id:\"%s\",count:1}}}",
                        loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), entry.getLootTable(),
                        entry.isOminous() ? "minecraft:ominous_trial_key" : "minecraft:trial_key"));
                restored.add(entry);
            }

            // Restored entries are merged into a copy of the current list, using contains so an
            // entry already present is not added twice, then saved.
            List<VaultEntry> current = new ArrayList<>(scanManager.getVaults());
            for (VaultEntry e : restored) {
                if (!current.contains(e)) current.add(e);
            }
            scanManager.setVaults(current);
            scanManager.saveVaults();

            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] Undo Complete");
            sender.sendMessage(ChatColor.GREEN + " Restored: " + restored.size() + " vault block(s).");
            if (!failed.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + " Skipped:  " + failed.size()
                        + " (world unloaded or block no longer AIR).");
            }
            sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        }
    }

    /**
     * A request matching the current state only sends a notice. Otherwise the new state is saved
     * to config before the timer is started or stopped.
     */
    public void setIntervalEnabled(boolean enabled, CommandSender sender) {
        if (enabled == this.intervalEnabled) {
            sender.sendMessage(ChatColor.YELLOW + "[Lanrito] Interval is already "
                    + (enabled ? "ON" : "OFF") + ".");
            return;
        }
        this.intervalEnabled = enabled;
        saveIntervalConfig();

        if (enabled) {
            startIntervalTask();
            sender.sendMessage(ChatColor.GREEN + "[Lanrito] Auto-reset ENABLED. Resets every "
                    + intervalMinutes + " minute(s).");
        } else {
            stopIntervalTask();
            sender.sendMessage(ChatColor.RED + "[Lanrito] Auto-reset DISABLED.");
        }
    }


    /**
     * Values below 1 are rejected. When the timer is running it is restarted, so the new period
     * counts from now and time already elapsed is dropped.
     */
    public void setIntervalMinutes(long minutes, CommandSender sender) {
        if (minutes < 1) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] Interval must be at least 1 minute.");
            return;
        }
        this.intervalMinutes = minutes;
        saveIntervalConfig();

        if (intervalEnabled) {
            stopIntervalTask();
            startIntervalTask();
        }

        sender.sendMessage(ChatColor.GREEN + "[Lanrito] Interval set to " + minutes + " minute(s). "
                + (intervalEnabled ? "Timer restarted." : "Enable with /vaultinterval on."));
    }

    public void showIntervalInfo(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + " [Lanrito] Interval Status");
        sender.sendMessage(ChatColor.GRAY + " Enabled:  "
                + (intervalEnabled ? ChatColor.GREEN + "YES" : ChatColor.RED + "NO"));
        sender.sendMessage(ChatColor.GRAY + " Interval: " + ChatColor.WHITE + intervalMinutes + " minute(s)");
        sender.sendMessage(ChatColor.GRAY + " /vaultinterval on|off  — toggle");
        sender.sendMessage(ChatColor.GRAY + " /vaultinterval set <n> — change minutes");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    private void startIntervalTask() {
        // 20 ticks per second: the default 60 minutes gives 72000 ticks, and the first reset fires
        // after one full period, not at once.
        long ticks = intervalMinutes * 60L * 20L;
        intervalTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Cancels itself if the flag was cleared, as a guard independent of
                // stopIntervalTask.
                if (!intervalEnabled) { cancel(); return; }
                Bukkit.getLogger().info("[Lanrito] Auto-reset triggered — resetting all vaults.");
                // Runs through the same path as the command with the console as sender, so its
                // summary and verification messages go to the console.
                resetVaults(Bukkit.getConsoleSender(), "all");
            }
        }.runTaskTimer(plugin, ticks, ticks);
    }

    private void stopIntervalTask() {
        // The field is cleared only when a live task is cancelled here; a task that is already
        // cancelled leaves its handle in place.
        if (intervalTask != null && !intervalTask.isCancelled()) {
            intervalTask.cancel();
            intervalTask = null;
        }
    }

    private void saveIntervalConfig() {
        plugin.getConfig().set("interval.enabled", intervalEnabled);
        plugin.getConfig().set("interval.minutes", intervalMinutes);
        plugin.saveConfig();
    }

    /**
     * Reads the same keys saveIntervalConfig writes, with the same defaults the constructor sets,
     * and starts the timer when the saved state is on.
     */
    private void loadIntervalConfig() {
        this.intervalEnabled = plugin.getConfig().getBoolean("interval.enabled", false);
        this.intervalMinutes = plugin.getConfig().getLong("interval.minutes", 60L);
        if (intervalEnabled) {
            startIntervalTask();
            plugin.getLogger().info("Auto-reset interval loaded: " + intervalMinutes + " min, timer started.");
        }
    }

    public void shutdown() {
        stopIntervalTask();
    }

    /**
     * Matching ignores case, and any word other than normal or ominous selects every vault. Only
     * the all case is copied into a new list; the other two come straight from ScanManager.
     */
    private List<VaultEntry> resolveTargets(String type) {
        return switch (type.toLowerCase()) {
            case "normal"  -> scanManager.getNormalVaults();
            case "ominous" -> scanManager.getOminousVaults();
            default        -> new ArrayList<>(scanManager.getVaults());
        };
    }
}
