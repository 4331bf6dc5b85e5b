/*
 * Checks Utils' handling of indexed names: renaming to the next free index, splitting off the base
 * name and number, ordering step folders by number, and copying a tree minus a filtered subtree.
 */
package com.almenia.sopa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @TempDir
    Path folder;

    @Test
    void indexedNamesCountOnFromTheTakenIndex() throws Exception {
        for (var name : List.of("Auth-20.yml", "view-auth", "step-1", "step-2", "Authority-7")) {
            Files.createDirectories(folder.resolve(name));
        }
        // Auth-20.yml exists, so renaming goes one past the taken index to Auth-21.yml and keeps
        // the extension.
        assertEquals(folder.resolve("Auth-21.yml"), Utils.renameIndexed(folder.resolve("Auth-20.yml")));
        // An existing name with no index gets -1 appended.
        assertEquals(folder.resolve("view-auth-1"), Utils.renameIndexed(folder.resolve("view-auth")));
        // step-2 is taken too, so step-1 moves on to step-3.
        assertEquals(folder.resolve("step-3"), Utils.renameIndexed(folder.resolve("step-1")));
        // A name that does not exist comes back unchanged.
        assertEquals(folder.resolve("free"), Utils.renameIndexed(folder.resolve("free")));
        // With an explicit index of 3, data-5.txt becomes data-3.txt.
        assertEquals(folder.resolve("data-3.txt"), Utils.renameIndexed(folder.resolve("data-5.txt"), 3));
        assertEquals("Auth", Utils.baseNameOf(Path.of("Auth-20.yml")));
        // A name with no number counts as 1.
        assertEquals(1, Utils.extractNumber(Path.of("doc.calc.old.yml")));
        // Authority-7 does not count toward Auth, so the highest index is 20.
        assertEquals(20, Utils.highestIndexOf(folder, "Auth"));
        assertEquals(2, Utils.highestIndexOf(folder, "step"));
    }

    @Test
    void stepsAreOrderedByTheNumberOfTheirFolder() {
        var ordered = Stream.of("step-10", "step-9", "step").map(step -> Path.of("t", step, "step.yml"))
                .sorted(Utils.STEP_ORDER).map(path -> path.getParent().getFileName().toString()).toList();
        // Numeric order, not text order; text order would put step-10 before step-9.
        assertEquals(List.of("step", "step-9", "step-10"), ordered);
    }

    @Test
    void anIgnoredFolderIsSkippedWithEverythingBelowIt() throws Exception {
        Files.createDirectories(folder.resolve("from/skipped/inner"));
        Files.writeString(folder.resolve("from/skipped/inner/a.yml"), "a");
        Files.writeString(folder.resolve("from/kept.yml"), "k");
        Utils.copyDirectory(folder.resolve("from"), folder.resolve("to"), path -> path.endsWith("skipped"));
        assertTrue(Files.exists(folder.resolve("to/kept.yml")));
        assertFalse(Files.exists(folder.resolve("to/skipped")));
    }
}
