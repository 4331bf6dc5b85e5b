/*
 * Moves folders into a per-process temporary trash directory and back again, so a removal can be
 * undone. keep places each folder under its own random UUID subfolder, keeping its name, and
 * returns that location, which restore takes as its source. Both methods are synchronized on the
 * class, which also guards the lazy creation of the trash directory.
 */
package com.almenia.sopa.data;

import com.almenia.sopa.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.logging.Logger;

public class Trash {

    private static final Logger log = Logger.getLogger(Trash.class.getName());

    private static Path trash;

    public static synchronized Path keep(Path folder) throws IOException {
        // For example, keeping /p/testcase-1 gives <trash>/<uuid>/testcase-1. The UUID level lets
        // folders with the same name be kept side by side.
        final var kept = trash().resolve(UUID.randomUUID().toString()).resolve(folder.getFileName().toString());
        Files.createDirectories(kept.getParent());
        move(folder, kept);
        return kept;
    }

    public static synchronized void restore(Path kept, Path folder) throws IOException {
        if (Files.exists(folder)) {
            throw new IOException("Ya existe %s: muévalo o elimínelo para restaurar.".formatted(folder));
        }
        if (!Files.isDirectory(folder.getParent())) {
            throw new IOException("No existe la carpeta %s: restaure antes lo que la contenía.".formatted(folder.getParent()));
        }
        if (!Files.isDirectory(kept)) {
            throw new IOException("Ya no está en la papelera: %s.".formatted(kept));
        }
        move(kept, folder);
    }

    private static Path trash() throws IOException {
        if (trash == null) {
            trash = Files.createTempDirectory("sopa-trash-");
        }
        return trash;
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // Files.move without options fails when the target exists, or when a non-empty folder
            // would have to cross file stores. Any IOException falls back to copy then delete.
            Files.move(source, target);
        } catch (IOException otherDisk) {
            log.fine("Cannot rename %s to %s, copying: %s".formatted(source, target, otherDisk));
            try {
                Utils.copyDirectory(source, target);
            } catch (RuntimeException cannotCopy) {
                throw new IOException(cannotCopy.getMessage(), cannotCopy.getCause());
            }
            try (final var walk = Files.walk(source)) {
                // A parent path sorts before its children, so reverse order deletes each entry
                // before its parent and every folder is empty when deleted.
                for (var file : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

}
