/*
 * The history is a stack with the newest change on top. A deletion records the original path plus
 * a kept path, and a modification records the text the file had before. undo replays only the top
 * entry through the restore or overwrite call of the service matching its kind, and it pops the
 * entry only when that call returns true. Repeated edits to the same file within the merge window
 * collapse into one entry. The stack length is capped by the configured maximum.
 */
package com.almenia.sopa.undo;

import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.project.ProjectService;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

/**
 * Keeps a small history of the latest changes to files. This allows the user to undo (multiple times) these changes.
 */
public class Undo {

    private static final Logger log = Logger.getLogger(Undo.class.getName());

    public sealed interface Change permits Deleted, Modified {
        Kind kind();
        Path path();
    }

    /**
     * kept is passed back with path to the matching service's restore when this entry is undone.
     */
    public record Deleted(Kind kind, Path path, Path kept) implements Change {}

    /**
     * content holds the text from before the change, which the matching service's overwrite writes
     * back.
     */
    public record Modified(Kind kind, Path path, String content) implements Change {}

    private static final Deque<Change> changes = new ArrayDeque<>();
    /**
     * This is updated only in remember, so edits skipped by the merge check do not extend the
     * window.
     */
    private static long lastAdded = 0;

    public static void deleted(Kind kind, Path path, Path kept) {
        remember(new Deleted(kind, path, kept));
    }

    public synchronized static void modified(Kind kind, Path path, String previous) {
        if (previous == null) {
            return;
        }
        // With a merge setting of 5 seconds, the window is 5000 ms. A second edit to the same path
        // 3000 ms after the last push is dropped, so undo returns to the text from before the
        // first edit.
        boolean recent = System.currentTimeMillis() - lastAdded < Config.get().getUndoMergeSeconds() * 1000L;
        if (recent && changes.peek() instanceof Modified last && last.path().equals(path)) {
            return;
        }
        remember(new Modified(kind, path, previous));
    }

    private static synchronized void remember(Change change) {
        changes.push(change);
        lastAdded = System.currentTimeMillis();
        // push adds at the head and removeLast drops from the tail, so the oldest entries go
        // first. With a maximum of 3 and 4 entries, only the oldest is removed.
        while (changes.size() > Config.get().getMaxUndo()) {
            changes.removeLast();
        }
    }

    public synchronized static boolean canUndo() { return !changes.isEmpty(); }

    public synchronized static Change undo() {
        // The entry is peeked rather than popped, so a failed restore or overwrite leaves it on
        // the stack to be tried again.
        Change last = changes.peek();
        if (last == null) {
            log.info("Nothing to undo.");
            return null;
        }
        boolean undone = switch (last) {
            case Deleted(Kind kind, Path path, Path kept) -> switch (kind) {
                case project -> ProjectService.restore(path, kept);
                case testcase -> TestCaseService.restore(path, kept);
                case step -> StepService.restore(path, kept);
            };
            case Modified(Kind kind, Path path, String content) -> switch (kind) {
                case project -> ProjectService.overwrite(path, content);
                case testcase -> TestCaseService.overwrite(path, content);
                case step -> StepService.overwrite(path, content);
            };
        };
        if (!undone) return null;
        changes.pop();
        return last;
    }
}
