package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/** Copy / cut / paste of test cases and steps in the navigation tree. One in-memory slot; nothing
 * persisted across restarts. Deletion is handled in {@link DeleteDialog}. */
public class Clipboard {
    /**
     * Holds a single static slot shared by the whole application, with no locking, so it is meant
     * for the UI thread only.
     */
    private static final Logger log = Logger.getLogger(Clipboard.class.getName());

    private static TreeIdentity held;
    private static boolean heldIsCut;

    public static void copy(TreeIdentity identity) {
        hold(identity, false);
    }

    public static void cut(TreeIdentity identity) {
        hold(identity, true);
    }

    private static void hold(TreeIdentity identity, boolean cut) {
        // Projects can't be copied or cut.
        if (identity.kind() == Kind.project) {
            log.fine("Projects cannot be copied or cut: %s.".formatted(identity.path()));
            return;
        }
        log.info("%s %s %s.".formatted(cut ? "Cut" : "Copied", identity.kind(), identity.path()));
        held = identity;
        heldIsCut = cut;
    }

    /** Whether the held item can be pasted onto the given target. */
    public static boolean canPaste(TreeIdentity target) {
        if (held == null || target == null) return false;

        // Nothing to paste if the held item no longer exists on disk
        if (!Files.exists(held.path())) return false;

        return switch (held.kind()) {
            case project -> false;
            // A cut test case moves between projects only; pasting a cut one into its own project
            // would be a no-op move.
            case testcase -> !heldIsCut || !projectDirectoryOf(held).equals(projectDirectoryOf(target));
            case step -> switch (target.kind()) {
                case project -> false;
                case testcase -> true;
                // A cut step cannot be pasted onto itself
                case step -> !heldIsCut || !held.path().equals(target.path());
            };
        };
    }

    public static void paste(TreeIdentity target) {
        if (held == null) return;
        // Copied to locals so the final clear decides on the state that was pasted, not on
        // anything changed during the services' calls.
        var source = held;
        var cut = heldIsCut;

        // The held item is no longer found on disk: log it and clear the clipboard
        if (!Files.exists(source.path())) {
            log.info("Held %s no longer exists, clearing clipboard: %s.".formatted(source.kind(), source.path()));
            held = null;
            return;
        }

        switch (source.kind()) {
            case project -> // hold() never keeps a project
                log.severe("Holding a project, which cannot be pasted: %s.".formatted(source.path()));
            case testcase -> TestCaseService.pasteOnProject(
                source.path(),
                projectDirectoryOf(target).resolve("project.yml"),
                cut);
            case step -> {
                switch (target.kind()) {
                    case project ->
                        log.fine("Steps cannot be pasted onto a project: %s.".formatted(target.path()));
                    case testcase -> StepService.pasteOnTestCase(source.path(), target.path(), cut);
                    case step -> StepService.pasteBelow(source.path(), target.path(), cut);
                }
            }
        }

        // Once a cut source has been moved away, clear the clipboard
        if (cut && !Files.exists(source.path())) held = null;
    }

    /** The directory of the project the given node belongs to. */
    private static Path projectDirectoryOf(TreeIdentity identity) {
        // Depth follows the layout: a project is a file in its directory, a test case is two
        // levels down, a step three.
        return switch (identity.kind()) {
            case project -> identity.path().getParent();
            case testcase -> identity.path().getParent().getParent();
            case step -> identity.path().getParent().getParent().getParent();
        };
    }
}
