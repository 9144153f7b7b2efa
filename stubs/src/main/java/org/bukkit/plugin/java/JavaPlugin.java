/* A plain stand-in for the server API: the base of a plug-in, set up by the stand-in server before onEnable. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private File dataFolder;
    private ClassLoader loader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the stand-in server once, right after it creates the plug-in. */
    public final void initialize(File dataFolder, ClassLoader loader, Map<String, PluginCommand> commands, Logger logger) {
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() { }

    public void onDisable() { }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    /** The command declared in plugin.yml, or null for one not declared. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies config.yml out of the plug-in jar into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in != null) Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** The data folder's config.yml, the jar's copy giving the defaults. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(configFile());
            try (InputStream in = loader.getResourceAsStream("config.yml")) {
                if (in != null) {
                    YamlConfiguration defaults = new YamlConfiguration();
                    defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    config.setDefaults(defaults);
                }
            } catch (IOException e) {
                logger.severe("Could not read the default config.yml: " + e.getMessage());
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
