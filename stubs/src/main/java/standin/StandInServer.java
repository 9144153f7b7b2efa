/*
 * A plain stand-in for the game server: it loads one plug-in, runs its commands and a 20-tick scheduler on
 * one main thread, and keeps one in-memory world named "world". It does for the plug-in what a server
 * does, and no more. From the folder it runs in: java -jar stubs/target/bukkit-stand-in.jar <plug-in jar>
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in from its plugin.yml, then drives it from console lines: dispatch passes each
 * line to a plug-in command's executor or completer, or to a few game commands that change the
 * in-memory world and player list. tick runs due tasks in the order they were scheduled. main
 * alternates between running queued input lines and one tick every 50 ms until stop or end of
 * input. All output collects in one buffer that takeOutput empties.
 */
public class StandInServer {

    private static StandInServer current;

    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final StringBuilder output = new StringBuilder();
    private final Logger logger = logger("");
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private final JavaPlugin plugin;
    private long tick;
    private boolean stopped;

    /** The server the API's static calls answer from: the one last started. */
    public static StandInServer get() {
        return current;
    }

    /** Loads the plug-in whose plugin.yml the loader finds, keeps its files under folder/plugins/, and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer(File folder, ClassLoader loader) throws Exception {
        current = this;
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand(command));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.initialize(new File(folder, "plugins/" + name), loader, commands, logger(name));
        plugin.onEnable();
    }

    public World getWorld()                 { return world; }
    public Collection<Player> getPlayers()  { return players.values(); }
    public CommandSender getConsoleSender() { return console; }
    public Logger getLogger()               { return logger; }

    /** Prints a console line with its colour codes removed. */
    public void print(String line) {
        output.append(line.replaceAll("\u00a7.", "")).append('\n');
    }

    /** What was printed since the last call. */
    public String takeOutput() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }

    private Logger logger(String name) {
        String prefix = name.isEmpty() ? "" : "[" + name + "] ";
        return new Logger(name, null) {
            @Override public void log(LogRecord record) {
                print("[" + record.getLevel() + "] " + prefix + record.getMessage());
            }
        };
    }

    // ── Scheduler ─────────────────────────────────────────────────────────────

    private static final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel()         { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    /** Runs body after delay ticks (at least one), then every period ticks when period is above zero. */
    public BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One tick: the tasks due now run in the order they were scheduled. */
    public void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due != tick || task.cancelled) continue;
            task.body.run();
            if (task.period > 0) task.due += task.period;
        }
        tasks.removeIf(task -> task.cancelled || task.due <= tick);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    // ── Commands ──────────────────────────────────────────────────────────────

    /** Runs a console line: a plug-in command, a game command, or (ending in a tab) a completion request. */
    public void run(String line) {
        dispatch(console, line);
    }

    public boolean dispatch(CommandSender sender, String line) {
        // Vanilla has no as command: here it reruns the rest of the line with the named player as
        // the sender.
        if (line.startsWith("as ")) {
            String[] parts = line.split(" ", 3);
            Player player = players.get(parts[1]);
            if (player == null || parts.length < 3) print("No player was found");
            else dispatch(player, parts[2]);
            return true;
        }
        boolean completing = line.endsWith("\t");
        String[] words = (completing ? line.substring(0, line.length() - 1) : line.trim()).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Only the names listed under commands in plugin.yml are looked up, lower-cased, unlike
        // Bukkit, which also registers aliases and plug-in-prefixed names.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command != null && completing) {
            print(String.join(" ", command.getTabCompleter().onTabComplete(sender, command, words[0], args)));
            return true;
        }
        // The executor's false result is only returned, whereas Bukkit would also send the
        // command's usage message. Bukkit also checks the command's permission first, which is not
        // done here.
        if (command != null) return command.getExecutor().onCommand(sender, command, words[0], args);
        switch (words[0]) {
            case "setblock" -> setBlock(args);
            case "worldborder" -> {
                if (args[0].equals("set")) world.getWorldBorder().setSize(Double.parseDouble(args[1]));
                else if (args[0].equals("center")) world.getWorldBorder().setCenter(Double.parseDouble(args[1]), Double.parseDouble(args[2]));
                else { print("Unknown command"); return false; }
                print("World border " + String.join(" ", args));
            }
            case "data" -> {
                if (args.length < 6 || !args[0].equals("merge") || !args[1].equals("block")) { print("Unknown command"); return false; }
                int x = Integer.parseInt(args[2]), y = Integer.parseInt(args[3]), z = Integer.parseInt(args[4]);
                String nbt = String.join(" ", Arrays.copyOfRange(args, 5, args.length));
                // Only a vault counts as a block entity here, unlike vanilla, where chests and
                // other block entities take data merge too.
                if (world.getBlockAt(x, y, z).getType() != Material.VAULT) {
                    print("The target block is not a block entity");
                    return false;
                }
                world.setBlockEntity(x, y, z, nbt);
                print("Modified block data of " + x + ", " + y + ", " + z + " " + nbt);
            }
            case "join" -> {
                players.put(args[0], new Player(args[0], new Location(world,
                        Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]))));
                print(args[0] + " joined the game");
            }
            case "op" -> {
                Player player = players.get(args[0]);
                if (player == null) { print("No player was found"); return false; }
                player.setOp(true);
                print("Made " + args[0] + " a server operator");
            }
            case "stop" -> stop();
            default -> {
                print("Unknown command");
                return false;
            }
        }
        return true;
    }

    /** setblock x y z air|vault|vault[facing=east,ominous=true], with or without the minecraft: prefix. */
    private void setBlock(String[] args) {
        Block block = world.getBlockAt(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        String spec = args[3].replaceFirst("^minecraft:", "");
        // Only air and vault can be placed, unlike vanilla setblock, which takes any block.
        if (spec.equals("air")) {
            block.setType(Material.AIR, false);
        } else if (spec.matches("vault(\\[.*])?")) {
            Vault vault = new Vault();
            for (String state : spec.replaceAll("^vault\\[?|]$", "").split(",")) {
                String[] pair = state.split("=");
                if (pair[0].equals("facing")) vault.setFacing(BlockFace.valueOf(pair[1].toUpperCase()));
                else if (pair[0].equals("ominous")) vault.setOminous(Boolean.parseBoolean(pair[1]));
            }
            block.setBlockData(vault, false);
        } else {
            print("Unknown block type: " + spec);
            return;
        }
        print("Changed the block at " + World.position(block.getLocation()));
    }

    /** Disables the plug-in, once. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        plugin.onDisable();
    }

    // ── Console ───────────────────────────────────────────────────────────────

    /** Reads console lines on standard input and runs each between ticks, 20 ticks a second, until stop or end of input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            out.println("Usage: java -jar bukkit-stand-in.jar <plug-in jar>");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(new File("."), loader);
        out.print(server.takeOutput());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        AtomicBoolean inputEnded = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                // Input that cannot be read ends like input that has ended.
            }
            inputEnded.set(true);
        });
        reader.setDaemon(true);
        reader.start();

        while (!server.stopped) {
            long started = System.nanoTime();
            try {
                for (String line; !server.stopped && (line = lines.poll()) != null; ) {
                    if (!line.isBlank()) server.dispatch(server.console, line);
                }
                if (inputEnded.get() && lines.isEmpty()) server.stop();
                if (!server.stopped) server.tick();
            } catch (RuntimeException e) {
                server.print("[SEVERE] " + e);
            }
            out.print(server.takeOutput());
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
        }
        out.print(server.takeOutput());
        System.exit(0);
    }
}
