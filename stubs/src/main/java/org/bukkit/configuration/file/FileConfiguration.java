// Stand-in for the Bukkit API: a configuration read from and written to YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    // Empty YAML reads as an empty configuration.
    public FileConfiguration(String yaml) {
        super(Objects.requireNonNullElse(new Yaml().load(yaml), new LinkedHashMap<>()));
    }

    public String saveToString() {
        return new Yaml().dump(map);
    }
}
