/*
 * Reads and writes the .properties file that sits beside a .yml file, as a plain string-to-string
 * map. Callers first map a .yml path to its properties path with of. get returns an empty map when
 * the file is absent, and merged layers a test case's properties over the project's. update writes
 * only when the content has changed, and then triggers the monitors of the owning project
 * directory.
 */
package com.almenia.sopa.properties;

import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesRepository {

    /**
     * Every ".yml" in the file name becomes ".properties" in the same folder, so suite.yml maps to
     * suite.properties; a name without ".yml" maps to itself.
     */
    public static Path of(Path ymlPath) {
        return ymlPath.resolveSibling(ymlPath.getFileName().toString().replace(".yml", ".properties"));
    }

    public static Map<String, String> get(Path propertiesPath) throws RepositoryException {
        var properties = new HashMap<String, String>();
        // The map is mutable, so callers such as merged can add to it.
        if (!Files.exists(propertiesPath)) return properties;
        try {
            var loaded = new Properties();
            loaded.load(new StringReader(Files.readString(propertiesPath)));
            // The casts hold because Properties.load stores only strings.
            loaded.forEach((key, value) -> properties.put((String) key, (String) value));
            return properties;
        } catch (IOException | IllegalArgumentException io) {
            throw new RepositoryException(propertiesPath, "Cannot read properties", io);
        }
    }

    public static Map<String, String> merged(Path projectPath, Path testCasePath) throws RepositoryException {
        var properties = get(of(projectPath));
        // On a duplicate key, the test case's value replaces the project's value.
        if (testCasePath != null) properties.putAll(get(of(testCasePath)));
        return properties;
    }

    public static void update(Path propertiesPath, Map<String, String> properties) throws RepositoryException {
        // When the content is unchanged, neither the write nor the monitor trigger happens.
        if (get(propertiesPath).equals(properties)) return;
        store(propertiesPath, properties);
        ProjectMonitors.trigger(projectDirectoryOf(propertiesPath));
    }

    public static void store(Path propertiesPath, Map<String, String> properties) throws RepositoryException {
        try {
            var stored = new Properties();
            stored.putAll(properties);
            var text = new StringWriter();
            // With a null comment, Properties.store still writes a timestamp comment line before
            // the entries.
            stored.store(text, null);
            Files.writeString(propertiesPath, text.toString());
        } catch (IOException io) {
            throw new RepositoryException(propertiesPath, "Cannot write properties", io);
        }
    }

    private static Path projectDirectoryOf(Path propertiesPath) {
        var folder = propertiesPath.getParent();
        // project.properties sits in the project folder itself; any other properties file is one
        // level below it, so its grandparent folder is the project.
        return propertiesPath.getFileName().toString().equals("project.properties")
                ? folder : folder.getParent();
    }
}
