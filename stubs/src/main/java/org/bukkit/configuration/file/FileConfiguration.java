package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YAML configuration: a YAML file read and written through SnakeYAML, whose
 * values are reached by dotted paths such as "twitch.channel".
 */
public class FileConfiguration {
    private final Map<String, Object> root;

    private FileConfiguration(Map<String, Object> root) {
        this.root = root == null ? new LinkedHashMap<>() : root;
    }

    /** A new configuration read from the file; empty when the file does not exist. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) {
            return new FileConfiguration(null);
        }
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(in));
        }
    }

    /**
     * Unlike Bukkit's save, which first creates any missing parent folders, this stub does not, so
     * writing to a folder that does not yet exist fails with an IOException.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(root, out);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        String value = getString(path);
        return value == null ? def : value;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.compute(keys[i],
                (k, v) -> v instanceof Map ? v : new LinkedHashMap<String, Object>());
        }
        // A null value is stored as a key that holds null and is then written out by save;
        // Bukkit's set removes the key instead.
        section.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }
}
