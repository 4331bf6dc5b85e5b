/*
 * A shared JavaFX test harness. A static initializer points user.home at a fresh temporary folder
 * when the class loads, and start brings the toolkit up once and keeps one stage. call, run and
 * waitFor move work onto the FX thread while the test thread blocks for the result. all, find,
 * labeled and window search the scene graph and the open windows.
 */
package com.almenia.sopa;

import com.almenia.sopa.events.Events;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Window;
import javafx.stage.Stage;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test support: a temporary user home (so no test touches the user's settings), the JavaFX
 * toolkit with the program's event stage, and waiting on the FX thread.
 */
public final class Fx {

    public static final Path HOME;

    static {
        try {
            HOME = Files.createTempDirectory("sopa-home-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set when Fx loads, so any user.home read after that sees the temporary folder; code that
        // read it earlier keeps the old value.
        System.setProperty("user.home", HOME.toString());
    }

    private static Stage stage;

    private Fx() {}

    /** Starts the toolkit once and makes a stage the global event node, as the program does. */
    public static synchronized Stage start() {
        if (stage == null) {
            var started = new CompletableFuture<Void>();
            // Keeps the toolkit running after the last window closes, so later tests can still use
            // it.
            Platform.setImplicitExit(false);
            // Platform.startup may run only once per JVM; the null check inside this synchronized
            // method guards it.
            Platform.startup(() -> started.complete(null));
            started.join();
            // Stages must be created on the FX thread, which is why call is used here.
            stage = call(Stage::new);
            Events.setGlobalEventNode(stage);
        }
        return stage;
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T call(Callable<T> task) {
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                // Any Throwable, errors included, is handed to the waiting thread instead of being
                // lost on the FX thread.
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // join rethrows a task failure wrapped in CompletionException. Calling this from the FX
        // thread would block that thread while the task waits behind it in the queue, so it must
        // be called from another thread.
        return result.join();
    }

    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** The nodes of a type under root, in scene graph order. */
    public static <T extends Node> List<T> all(Parent root, Class<T> type) {
        var found = new ArrayList<T>();
        for (var child : root.getChildrenUnmodifiable()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Depth-first, with each node listed before its descendants. Matching and descending
            // are independent, so a matching Parent's children are searched too.
            if (child instanceof Parent parent) found.addAll(all(parent, type));
        }
        return found;
    }

    public static <T extends Node> T find(Parent root, Class<T> type, Predicate<T> test) {
        return all(root, type).stream().filter(test).findFirst().orElseThrow(
                () -> new AssertionError("No " + type.getSimpleName() + " found"));
    }

    /** The labeled node (button, label...) with this text. */
    public static <T extends Labeled> T labeled(Parent root, Class<T> type, String text) {
        return find(root, type, node -> text.equals(node.getText()));
    }

    /** The showing window of a type, once it shows. */
    public static <T extends Window> T window(Class<T> type) {
        // First waits until such a window exists, then reads the first match in a separate FX
        // call.
        waitFor("a " + type.getSimpleName(), () -> Window.getWindows().stream().anyMatch(type::isInstance));
        return call(() -> Window.getWindows().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow());
    }

    /** Waits up to ten seconds for the condition, checked on the FX thread. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (call(condition)) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and stops waiting, which then fails the same way a
                // timeout does.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }
}
