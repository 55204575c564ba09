// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) { this.values = values; }

    /** The number under that key, or 0 when there is none. */
    public int getInt(String path) {
        // A dotted key is not a nested path here, unlike Bukkit.
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
