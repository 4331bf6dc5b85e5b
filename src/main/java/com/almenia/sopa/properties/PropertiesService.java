/*
 * Wraps PropertiesRepository for callers that take a .yml path and should not handle exceptions.
 * Each failure is logged and shown to the user through Utils.alert. After a failed read, read
 * returns an empty map; after a failed write, write just returns.
 */
package com.almenia.sopa.properties;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesService {

    private static final Logger log = Logger.getLogger(PropertiesService.class.getName());

    public static Map<String, String> read(Path ymlPath) {
        try {
            return PropertiesRepository.get(PropertiesRepository.of(ymlPath));
        } catch (RepositoryException cannotRead) {
            log.log(Level.WARNING, "Cannot read properties of %s.".formatted(ymlPath), cannotRead);
            Utils.alert("Fallo de fichero",
                    "No se han podido leer las propiedades de:\n%s".formatted(ymlPath),
                    cannotRead.getMessage());
            // The fallback is a new mutable map, so the caller can still fill it and pass it to
            // write.
            return new HashMap<>();
        }
    }

    public static void write(Path ymlPath, Map<String, String> properties) {
        try {
            // The write and the project monitor trigger are skipped when the stored properties
            // already equal the map.
            PropertiesRepository.update(PropertiesRepository.of(ymlPath), properties);
        } catch (RepositoryException cannotWrite) {
            log.log(Level.SEVERE, "Cannot write properties of %s.".formatted(ymlPath), cannotWrite);
            Utils.alert("Fallo de fichero",
                    "No se han podido guardar las propiedades de:\n%s".formatted(ymlPath),
                    cannotWrite.getMessage());
        }
    }
}
