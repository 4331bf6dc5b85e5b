/*
 * Keeps one polling monitor and its observer for each project directory, with both maps keyed by
 * that directory. start builds the observer, attaches a ProjectMonitor whose constructor emits the
 * initial events, and starts a monitor that polls every 1000 ms. stop and close shut monitors
 * down, and trigger forces an extra check on a virtual thread. The polling thread and trigger
 * threads both call checkAndNotify. The observer subclass makes that method synchronized, so only
 * one comparison against the snapshot runs at a time.
 */
package com.almenia.sopa.data;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.monitor.FileEntry;

/**
 * One monitor for each open project.
 */
public class ProjectMonitors {

    private final static Logger log = Logger.getLogger(ProjectMonitors.class.getName());

    private final static Map<Path, FileAlterationMonitor> monitors = new HashMap<>();

    private final static Map<Path, FileAlterationObserver> observers = new HashMap<>();

    /**
     * Returns early if the directory already has a monitor. The observer is registered before the
     * ProjectMonitor is built, and the monitor is stored only after it has started. A failed start
     * therefore leaves no entry in monitors, and a later call tries again.
     */
    public static void start(Path projectDirectory) throws RepositoryException {
        if (monitors.containsKey(projectDirectory)) {
            return;
        }
        log.info("Starting monitoring project %s.".formatted(projectDirectory));
        try {
            // The poll and trigger check from two threads; one check at a time keeps the
            // observer's snapshot whole.
            final var observer = new FileAlterationObserver(new FileEntry(projectDirectory.toFile()), null, null) {
                @Override
                public synchronized void checkAndNotify() {
                    super.checkAndNotify();
                }
            };
            observers.put(projectDirectory, observer);
            final var listener = new ProjectMonitor(projectDirectory);
            observer.addListener(listener);
            final var monitor = new FileAlterationMonitor(1000, observer);
            monitor.start();
            monitors.put(projectDirectory, monitor);
        } catch (IOException initialParsingFailure) {
            // An IOException, as thrown by the ProjectMonitor's initial scan, becomes a reading
            // failure. Other exceptions, such as a failing monitor start, are logged and wrapped
            // separately.
            throw new RepositoryException(projectDirectory, "Fallo en la lectura inicial de los directorios", initialParsingFailure);
        } catch (Exception fileWatcher) {
            log.log(Level.SEVERE, "Failed starting file monitor for project %s.".formatted(projectDirectory), fileWatcher);
            throw new RepositoryException(projectDirectory, "Fallo en la inicializacion del monitor en tiempo real del proyecto", fileWatcher);
        }
    }

    public static void stop(Path projectDirectory) {
        // Both entries are dropped first, so a pending trigger finds no observer. An unknown
        // directory returns quietly.
        final var monitor = monitors.remove(projectDirectory);
        observers.remove(projectDirectory);
        if (monitor == null) {
            return;
        }
        log.info("Stopping monitoring project %s.".formatted(projectDirectory));
        try {
            monitor.stop();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Failed stopping file monitor for project %s.".formatted(projectDirectory), e);
        }
    }

    /**
     * Stops all monitors.
     */
    public static void close() {
        // Failures are ignored, and both maps are left as they are.
        monitors.values().forEach(m -> {
            try {
                m.stop();
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Runs a check of the project's observer shortly afterwards on a virtual thread,
     * so changes are notified without waiting for the next poll.
     */
    public static void trigger(Path projectDirectory) {
        if (!observers.containsKey(projectDirectory)) {
            log.warning("Triggering observation manually for non-observed project: %s".formatted(projectDirectory));
            return;
        }
        Thread.ofVirtual().start(() -> {
            try {
                // An interruption only cuts the pause short. The observer is looked up again after
                // the pause, since stop may have removed it meanwhile.
                Thread.sleep(10);
            } catch (InterruptedException e) {}
            final var observer = observers.get(projectDirectory);
            if (observer == null) {
                log.warning("Wrong observer being triggered %s.".formatted(projectDirectory));
                return;
            }
            observer.checkAndNotify();
        });
    }

}
