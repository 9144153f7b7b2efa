/* A plain stand-in for the server API: a YAML file read as nested sections, with dotted paths; snakeyaml does the YAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {

    private Map<String, Object> root = new LinkedHashMap<>();
    private YamlConfiguration defaults;

    /** A dotted path names nested sections: "interval.minutes" is the key minutes in the section interval. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored as a null entry here, where Bukkit's set removes the key.
        section.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> section ? section.get(key) : null;
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<String> getStringList(String path) {
        // Every element, even a map or null, becomes text here; Bukkit's getStringList keeps only
        // strings and primitive wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        Object data = new Yaml().load(contents);
        // A top level that is not a map reads as empty here; Bukkit's loadFromString throws
        // InvalidConfigurationException for it.
        root = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }

    /** Empty for a missing file, and for one that is not YAML (with a warning). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | YAMLException e) {
            Bukkit.getLogger().warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
