/*
 * Covers how Migration reads a project's format version, and what migrate does with a current
 * project and with one whose version it does not know.
 */
package com.almenia.sopa.migrations;

import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.project.ProjectService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MigrationTest {

    @TempDir
    Path folder;

    @Test
    void theVersionIsTheNumberBeforeTheDotAndOneWhenMissing() {
        // A map with no version key counts as version 1.
        assertEquals(1, Migration.versionOf(Map.of()));
        // Surrounding space is ignored and only the part before the dot counts, so " 2.5" gives 2.
        assertEquals(2, Migration.versionOf(Map.of("version", " 2.5")));
        // A version read as an Integer works as well as one read as text.
        assertEquals(2, Migration.versionOf(Map.of("version", 2)));
    }

    @Test
    void aNewProjectIsNotMigratedAndAnUnknownVersionIsRefused() throws Exception {
        Fx.start();
        var created = folder.resolve("new");
        ProjectService.create(created, new Project("new", List.of()), true);
        // A user-written AGENTS.md; finding it still reading "mine" afterwards shows migrate left
        // the freshly created project untouched.
        Files.writeString(created.resolve("AGENTS.md"), "mine");
        Migration.migrate(created.resolve("project.yml"));
        assertEquals("mine", Files.readString(created.resolve("AGENTS.md")));

        var unknown = Files.createDirectories(folder.resolve("old")).resolve("project.yml");
        Files.writeString(unknown, "# com.almenia.sopa.Project\nversion: 0\nname: old\n");
        assertThrows(IllegalStateException.class, () -> Migration.migrate(unknown));
    }
}
