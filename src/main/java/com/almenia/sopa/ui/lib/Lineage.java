package com.almenia.sopa.ui.lib;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;

import java.nio.file.Path;

/**
 * Builds the display name of a project, test case or step file including its full ancestry, optionally followed by a
 * second line carrying the plain folder path.
 */
public final class Lineage {

    private static final String SEPARATOR = " > ";

    private Lineage() {}

    /** The names of the file's ancestors and the file itself, joined by {@code " > "}. */
    public static String of(Kind kind, Path path) {
        return switch (kind) {
            case project -> ProjectService.nameOf(path);
            // Each level recurses to its parent, so a step yields "project > testcase > step", two
            // separators deep.
            case testcase -> of(Kind.project, projectOf(path)) + SEPARATOR + TestCaseService.nameOf(path);
            case step -> of(Kind.testcase, testCaseOf(path)) + SEPARATOR + StepService.nameOf(path);
        };
    }

    /** {@link #of} plus the plain folder path on a second line. */
    public static String withPath(Kind kind, Path path) {
        return of(kind, path) + "\n" + path.getParent();
    }

    private static Path projectOf(Path testCasePath) {
        // Assumes the test case file sits one folder below a folder holding project.yml.
        return testCasePath.getParent().getParent().resolve("project.yml");
    }

    private static Path testCaseOf(Path stepPath) {
        // Assumes the step file sits one folder below a folder holding testcase.yml.
        return stepPath.getParent().getParent().resolve("testcase.yml");
    }
}
