/*
 * Keeps the shared list of known vaults, rebuilds it by scanning every chunk in a square around
 * the world-border centre, and persists it to vaults.yml and an export file. startScan snapshots
 * the list, then a 2-tick timer dispatches a few async chunk loads per run. Each load's callback
 * scans its chunk into a private found list and bumps chunksProcessed. Once all loads are
 * dispatched, waitForScanCompletion polls until the count reaches the total or a timeout passes,
 * and commitScan swaps the found list in, clears the scanning flag and saves. Every access to the
 * list locks on the list itself, while scanning and scanId let cancelScan and a later scan stop
 * stale tasks.
 */
package com.lanrito.managers;

import com.lanrito.LanritoPlugin;
import com.lanrito.commands.WorldScanCommand;
import com.lanrito.data.VaultEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

public class ScanManager {

    /** Chunk loads dispatched per scan cycle (one cycle every 2 ticks). */
    private static final int CHUNKS_PER_CYCLE = 4;

    private final LanritoPlugin plugin;
    /**
     * Every access synchronizes on this list itself; the getters hand out copies, so callers never
     * hold the live list.
     */
    private final List<VaultEntry> vaults = new ArrayList<>();
    /**
     * True from startScan until commitScan or cancelScan; the scan tasks check it on each run to
     * notice a cancel.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /** Counts the scans started, so the tasks of a cancelled scan can tell that a newer one runs. */
    private final AtomicInteger scanId = new AtomicInteger(0);

    /**
     * Reset for each scan: the total is set once the chunk list is built, processed grows from the
     * async callbacks, and the status getters read both.
     */
    private final AtomicInteger chunksTotal     = new AtomicInteger(0);
    private final AtomicInteger chunksProcessed = new AtomicInteger(0);

    public ScanManager(LanritoPlugin plugin) {
        this.plugin = plugin;
        loadVaults();
    }

    public boolean isScanning()          { return scanning.get(); }
    public int getChunksTotal()          { return chunksTotal.get(); }
    public int getChunksProcessed()      { return chunksProcessed.get(); }

    public List<VaultEntry> getVaults()  {
        synchronized (vaults) { return Collections.unmodifiableList(new ArrayList<>(vaults)); }
    }
    public List<VaultEntry> getNormalVaults() {
        synchronized (vaults) {
            // Stream toList builds an unmodifiable list under the lock, so later changes to vaults
            // do not show through it.
            return vaults.stream().filter(v -> !v.isOminous()).toList();
        }
    }
    public List<VaultEntry> getOminousVaults() {
        synchronized (vaults) {
            return vaults.stream().filter(VaultEntry::isOminous).toList();
        }
    }

    /** Replaces the full vault list atomically. */
    public void setVaults(List<VaultEntry> newVaults) {
        // Clearing and refilling under one lock means no reader sees a half-replaced list.
        synchronized (vaults) {
            vaults.clear();
            vaults.addAll(newVaults);
        }
    }

    /** Removes only the specified entries. */
    public void removeVaults(List<VaultEntry> toRemove) {
        synchronized (vaults) {
            // removeAll matches by VaultEntry.equals, so it removes any entry at the same world
            // UUID and block whatever its type or facing.
            vaults.removeAll(toRemove);
        }
    }

    // ── Scan ──────────────────────────────────────────────────────────────────

    /**
     * Starts a non-blocking world scan.  Up to {@value #CHUNKS_PER_CYCLE} async chunk loads
     * are dispatched every 2 ticks.
     */
    public void startScan(CommandSender sender, World world, long radius) {
        // Refuses a second scan while one runs, so the shared counters and the found list belong
        // to one scan.
        if (scanning.get()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] A scan is already in progress. Use /worldscan status.");
            return;
        }

        // Snapshot current vaults so we can restore if the scan is cancelled
        List<VaultEntry> oldVaults;
        // This copy lets the dispatcher put the list back if the scan is cancelled before every
        // load has been dispatched.
        synchronized (vaults) { oldVaults = new ArrayList<>(vaults); }

        // Local list for discovered vaults, guarded by synchronized blocks during the async scan
        List<VaultEntry> foundVaults = new ArrayList<>();

        scanning.set(true);
        // Each scan's tasks capture a fresh id; a task whose id no longer matches belongs to an
        // older scan and stops.
        int id = scanId.incrementAndGet();
        chunksProcessed.set(0);

        WorldBorder border = world.getWorldBorder();
        double centerX = border.getCenter().getX();
        double centerZ = border.getCenter().getZ();

        // Example: with the centre at 0 and a radius of 100, floor(-6.25) = -7 and floor(6.25) =
        // 6, giving 14 × 14 = 196 chunks. A negative radius can make min exceed max and yield no
        // chunks.
        int minCX = (int) Math.floor((centerX - radius) / 16);
        int maxCX = (int) Math.floor((centerX + radius) / 16);
        int minCZ = (int) Math.floor((centerZ - radius) / 16);
        int maxCZ = (int) Math.floor((centerZ + radius) / 16);

        // Build the flat list of chunk coordinate pairs — no chunk work yet
        List<int[]> chunkCoords = new ArrayList<>();
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++)
                chunkCoords.add(new int[]{cx, cz});

        // Set before the start message, so the announced count and the progress denominator agree.
        chunksTotal.set(chunkCoords.size());

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + " [Lanrito] World Scan Starting");
        sender.sendMessage(ChatColor.GRAY + " World: " + ChatColor.WHITE + world.getName());
        sender.sendMessage(ChatColor.GRAY + " Radius: " + ChatColor.WHITE + radius + " blocks");
        sender.sendMessage(ChatColor.GRAY + " Chunks to scan: " + ChatColor.WHITE + chunksTotal.get());
        sender.sendMessage(ChatColor.GRAY + " Progress updates every 10%.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        // Dispatcher, progress reporter and cancellation monitor: fires every 2 ticks.
        AtomicInteger dispatchIdx = new AtomicInteger(0);

        new BukkitRunnable() {
            int lastReportedPercent = 0;

            @Override public void run() {
                // Either cancelScan cleared the flag or a newer scan bumped the id. In both cases
                // the pre-scan snapshot goes back and no further loads are sent.
                if (!scanning.get() || scanId.get() != id) {
                    // Scan was cancelled — restore the pre-scan vault snapshot
                    synchronized (vaults) {
                        vaults.clear();
                        vaults.addAll(oldVaults);
                    }
                    cancel();
                    return;
                }

                // Dispatch up to CHUNKS_PER_CYCLE async chunk loads
                for (int i = 0; i < CHUNKS_PER_CYCLE && dispatchIdx.get() < chunkCoords.size(); i++) {
                    // getAndIncrement hands out each index once; the loop bound stops at the
                    // list's end, so the last run may dispatch fewer than four loads.
                    int idx = dispatchIdx.getAndIncrement();
                    int[] coord = chunkCoords.get(idx);

                    // The false argument asks for the chunk without generating it. The callback
                    // can finish after this run has ended, so its results go to foundVaults under
                    // that list's own lock rather than into vaults.
                    world.getChunkAtAsync(coord[0], coord[1], false).thenAccept(chunk -> {
                        if (chunk != null) {
                            List<VaultEntry> found = scanChunk(chunk);
                            synchronized (foundVaults) { foundVaults.addAll(found); }
                            // Unloading with the save flag set keeps scanned chunks from staying
                            // loaded as the scan moves across the area.
                            chunk.unload(true);
                        }
                        // Counted whether or not the chunk existed, so the processed count can
                        // reach the total, unless a newer scan now owns the counter.
                        if (scanId.get() == id) chunksProcessed.incrementAndGet();
                    });
                }

                // Progress message every 10%
                int processed = chunksProcessed.get();
                int total     = chunksTotal.get();
                // Long arithmetic keeps processed*100 from overflowing; a total of zero counts as
                // 100%.
                int percent   = total == 0 ? 100 : (int) (processed * 100L / total);
                // Example: 23 of 100 processed gives 23%, which is at least 0+10, so
                // lastReportedPercent becomes 20 and "20%" is sent; the next message waits for
                // 30%.
                if (percent >= lastReportedPercent + 10 && percent > lastReportedPercent) {
                    lastReportedPercent = percent - (percent % 10);
                    sender.sendMessage(ChatColor.GRAY + " [Lanrito] Scanning... "
                            + ChatColor.AQUA + lastReportedPercent + "%"
                            + ChatColor.GRAY + " ("
                            + processed + "/" + total + " chunks)");
                }

                // Once all chunks have been dispatched, wait for async callbacks then finish
                if (dispatchIdx.get() >= chunkCoords.size()) {
                    cancel();
                    waitForScanCompletion(sender, foundVaults, chunkCoords.size(), id);
                }
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Starts a repeating task that polls every 10 ticks until all async chunk-load
     * callbacks have fired (chunksProcessed == total), then commits and finishes.
     * Times out after 600 ticks (30 s) to guard against stuck chunk loads.
     */
    private void waitForScanCompletion(CommandSender sender, List<VaultEntry> foundVaults, int total, int id) {
        new BukkitRunnable() {
            // Decremented by 10 on each run, so 600 allows 60 runs, the 30 s noted above at 20
            // ticks per second.
            int timeoutTicks = 600;

            @Override public void run() {
                // A cancel after the last dispatch keeps the list from before, which nothing has
                // touched yet, even when a new scan has started since.
                if (!scanning.get() || scanId.get() != id) { cancel(); return; }
                timeoutTicks -= 10;
                // On timeout the scan commits whatever the finished callbacks added. Callbacks
                // that finish later still add to foundVaults, but that no longer reaches vaults.
                if (chunksProcessed.get() >= total || timeoutTicks <= 0) {
                    cancel();
                    commitScan(sender, foundVaults);
                }
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    private void commitScan(CommandSender sender, List<VaultEntry> foundVaults) {
        // Replacing the whole list drops every earlier entry that this scan did not find,
        // including vaults recorded outside the scanned radius.
        synchronized (vaults) {
            vaults.clear();
            vaults.addAll(foundVaults);
        }
        scanning.set(false);
        finishScan(sender);
    }

    /** Collects all vault blocks in a chunk. */
    private List<VaultEntry> scanChunk(Chunk chunk) {
        List<VaultEntry> found = new ArrayList<>();
        // Checks every block of the chunk from min to max height; with a -64..320 world that is 16
        // × 16 × 384 = 98,304 block lookups per chunk.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getWorld().getMinHeight(); y < chunk.getWorld().getMaxHeight(); y++) {
                    Block block = chunk.getBlock(x, y, z);
                    if (block.getType() == Material.VAULT) {
                        VaultEntry entry = buildEntry(block);
                        // buildEntry gives null when the block data is not a Vault, so such blocks
                        // are skipped.
                        if (entry != null) found.add(entry);
                    }
                }
            }
        }
        return found;
    }

    private void finishScan(CommandSender sender) {
        // Counts are taken from a copy of the committed list, and saveVaults then writes that list
        // to vaults.yml before the summary is sent.
        List<VaultEntry> snap = getVaults();
        long normal  = snap.stream().filter(v -> !v.isOminous()).count();
        long ominous = snap.stream().filter(VaultEntry::isOminous).count();

        saveVaults();

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + " [Lanrito] Scan Complete!");
        sender.sendMessage(ChatColor.GRAY + " Normal vaults:  " + ChatColor.WHITE + normal);
        sender.sendMessage(ChatColor.GRAY + " Ominous vaults: " + ChatColor.LIGHT_PURPLE + ominous);
        sender.sendMessage(ChatColor.GRAY + " Total: " + ChatColor.YELLOW + snap.size());
        sender.sendMessage(ChatColor.GRAY + " Data saved. Use /vaultreset to reset vaults.");
        sender.sendMessage(ChatColor.GRAY + " Tip: run /vaultdata export to back up this data.");
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    public void cancelScan(CommandSender sender) {
        if (!scanning.get()) {
            sender.sendMessage(ChatColor.RED + "[Lanrito] No scan in progress.");
            return;
        }
        // Only clears the flag: the dispatcher or completion task sees it on its next run and
        // stops, and the dispatcher also restores the snapshot.
        scanning.set(false);
        sender.sendMessage(ChatColor.YELLOW + "[Lanrito] Scan cancelled. Previous vault data has been kept.");
    }

    // ── VaultEntry factory ────────────────────────────────────────────────────

    public static VaultEntry buildEntry(Block block) {
        // Static, so callers outside a scan can turn a single block into an entry; any non-vault
        // block gives null.
        if (block.getType() != Material.VAULT) return null;
        BlockData data = block.getBlockData();
        if (data instanceof Vault vaultData) {
            return new VaultEntry(block.getLocation(), vaultData.isOminous(), vaultData.getFacing());
        }
        return null;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public void saveVaults() {
        // Each entry becomes one toStorageString line under the vaults key; a failed save is
        // logged, not thrown.
        File file = new File(plugin.getDataFolder(), "vaults.yml");
        YamlConfiguration config = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        synchronized (vaults) {
            for (VaultEntry entry : vaults) lines.add(entry.toStorageString());
        }
        config.set("vaults", lines);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save vault data: " + e.getMessage());
        }
    }

    public void loadVaults() {
        // Clearing before the file check means a missing vaults.yml leaves an empty list rather
        // than stale entries.
        synchronized (vaults) { vaults.clear(); }
        File file = new File(plugin.getDataFolder(), "vaults.yml");
        if (!file.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<String> lines = config.getStringList("vaults");
        int loaded = 0, skipped = 0;
        synchronized (vaults) {
            for (String line : lines) {
                // Blank lines are passed over without being counted; lines that fromStorageString
                // rejects are counted as skipped.
                if (line == null || line.isBlank()) continue;
                VaultEntry entry = VaultEntry.fromStorageString(line);
                if (entry != null) {
                    vaults.add(entry);
                    loaded++;
                } else {
                    skipped++;
                }
            }
        }
        plugin.getLogger().info("Loaded " + loaded + " vault entries"
                + (skipped > 0 ? " (" + skipped + " corrupt lines skipped)" : "") + ".");
    }

    // ── Export / import ───────────────────────────────────────────────────────

    /**
     * Exports the current vault list to {@code vault-export.yml} in readable format.
     * Returns the number of entries written, or -1 on I/O failure.
     */
    public int exportVaults() {
        File file = new File(plugin.getDataFolder(), "vault-export.yml");
        YamlConfiguration cfg = new YamlConfiguration();
        // The header keys record the format version, the local time of export and the entry count.
        cfg.set("export-version", 1);
        cfg.set("exported-at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()));
        List<VaultEntry> snap;
        synchronized (vaults) { snap = new ArrayList<>(vaults); }
        cfg.set("total", snap.size());

        List<Object> list = new ArrayList<>();
        for (VaultEntry e : snap) {
            YamlConfiguration tmp = new YamlConfiguration();
            tmp.set("world-name", e.getWorldName());
            tmp.set("world-uuid", e.getWorldUid().toString());
            tmp.set("x", e.getX());
            tmp.set("y", e.getY());
            tmp.set("z", e.getZ());
            tmp.set("facing", e.getFacing().name());
            tmp.set("type", e.getType());
            list.add(tmp.saveToString());
        }

        // Pipe-separated lines: worldUid|worldName|x|y|z|facing|type
        List<String> readable = new ArrayList<>();
        for (VaultEntry e : snap) {
            readable.add(e.getWorldUid() + "|" + e.getWorldName() + "|" + e.getX() + "|" + e.getY() + "|" + e.getZ()
                    + "|" + e.getFacing().name() + "|" + e.getType());
        }
        // Only these pipe lines are stored under the vaults key, which is the key importVaults
        // reads back.
        cfg.set("vaults", readable);

        try {
            cfg.save(file);
            // Returns the size of the copy written, so an empty list gives 0, not an error.
            return snap.size();
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to export vaults: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Imports vaults from {@code vault-export.yml}.
     *
     * @param mode {@code "all"} replaces the entire current list;
     *             any other value only adds entries not already tracked.
     * @return number of entries imported, -1 if the file is missing,
     *         or -2 if no entry could be parsed and at least one line was corrupt.
     */
    public int importVaults(String mode) {
        File file = new File(plugin.getDataFolder(), "vault-export.yml");
        if (!file.exists()) return -1;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<String> lines = cfg.getStringList("vaults");
        List<VaultEntry> imported = new ArrayList<>();
        int corrupt = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            // Parse the export format (worldUid|worldName|x|y|z|facing|type)
            String[] parts = line.split("\\|", 7);
            if (parts.length < 7) { corrupt++; continue; }
            try {
                UUID uid        = UUID.fromString(parts[0]);
                String wName    = parts[1];
                int x           = Integer.parseInt(parts[2]);
                int y           = Integer.parseInt(parts[3]);
                int z           = Integer.parseInt(parts[4]);
                var facing      = BlockFace.valueOf(parts[5]);
                // Any label other than OMINOUS, in any case, is read as a normal vault.
                boolean ominous = parts[6].equalsIgnoreCase("OMINOUS");
                imported.add(new VaultEntry(uid, wName, x, y, z, ominous, facing));
            } catch (Exception ignored) {
                corrupt++;
            }
        }
        // An empty or absent vaults key gives no entries and no corrupt lines, so it passes this
        // check; in all mode that empties the list and saves it.
        if (imported.isEmpty() && corrupt > 0) return -2;
        synchronized (vaults) {
            if ("all".equalsIgnoreCase(mode)) {
                vaults.clear();
                vaults.addAll(imported);
            } else {
                for (VaultEntry e : imported) {
                    // contains uses VaultEntry.equals, so an imported entry at an already tracked
                    // block is skipped even if its type differs.
                    if (!vaults.contains(e)) vaults.add(e);
                }
            }
        }
        saveVaults();
        // Counts every parsed entry, including those skipped in merge mode as already tracked.
        return imported.size();
    }

    // ── Border info ───────────────────────────────────────────────────────────

    public void getBorderInfo(World world, CommandSender sender) {
        WorldBorder border = world.getWorldBorder();
        double size   = border.getSize();
        double radius = size / 2;
        // Compares the full diameter, not the radius, with WorldScanCommand.MAX_AUTO_BORDER.
        boolean tooBig = size > WorldScanCommand.MAX_AUTO_BORDER;

        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        sender.sendMessage(ChatColor.YELLOW + " [Lanrito] World Border Info");
        sender.sendMessage(ChatColor.GRAY + " World: " + ChatColor.WHITE + world.getName());
        sender.sendMessage(ChatColor.GRAY + " Border diameter: " + ChatColor.WHITE + (long) size + " blocks");
        sender.sendMessage(ChatColor.GRAY + " Radius: " + ChatColor.WHITE + (long) radius + " blocks");
        if (tooBig) {
            sender.sendMessage(ChatColor.RED  + " Border is very large or default (>10,000,000 blocks).");
            sender.sendMessage(ChatColor.YELLOW + " Use: /worldscan radius <blocks>");
        } else {
            sender.sendMessage(ChatColor.GREEN + " Border is manageable. Run /worldscan to auto-scan.");
        }
        sender.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }
}
