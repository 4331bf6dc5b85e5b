/*
 * Turns file-system events in one project directory into application events. Each created, changed
 * or deleted file is first filtered to the project tree, then classified with FileNames, then
 * emitted through Events as a project, test case, response, properties or step event. The
 * constructor replays the existing project, test case and step files as creations, so listeners
 * learn the current layout before polling starts. Change and delete handling evicts the path from
 * FileSystemCache before emitting. Each observer pass ends with a heartbeat carrying the root.
 */
package com.almenia.sopa.data;

import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectEvent;
import com.almenia.sopa.events.PropertiesEvent;
import com.almenia.sopa.events.ResponseEvent;
import com.almenia.sopa.events.StepEvent;
import com.almenia.sopa.events.TestCaseEvent;
import com.almenia.sopa.events.UiEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.apache.commons.io.monitor.FileAlterationObserver;

public class ProjectMonitor extends PathAlterationListener {

    private static final Logger log = Logger.getLogger(ProjectMonitor.class.getName());

    private final Path root;

    /**
     * Emits events synchronously while it runs, in this order: project.yml, then for each
     * testcase-* folder holding testcase.yml, that file followed by step.yml of each step-* folder
     * inside it. A folder without testcase.yml is skipped together with its steps.
     * Directory-stream order is unspecified, so test cases can arrive in any order.
     */
    protected ProjectMonitor(Path directory) throws IOException {
        this.root = directory;
        final var projectFile = directory.resolve("project.yml");
        if (Files.exists(projectFile)) {
            onFileCreate(projectFile);
        }
        try (final var testCases = Files.newDirectoryStream(directory)) {
            for (var testCaseDir : testCases) {
                if (!Files.isDirectory(testCaseDir) || !FileNames.hasTestCaseFolderName(testCaseDir)) {
                   continue;
                }
                final var testCaseFile = testCaseDir.resolve("testcase.yml");
                if (!Files.exists(testCaseFile)) {
                    continue;
                }
                onFileCreate(testCaseFile);
                try (final var steps = Files.newDirectoryStream(testCaseDir)) {
                    for (var stepFolder : steps) {
                        if (!FileNames.isStepFolder(stepFolder)) {
                            continue;
                        }
                        final var stepFile = stepFolder.resolve("step.yml");
                        // The existence of step.yml is not checked. When the file is missing,
                        // isEmpty cannot size it and counts it as empty, so only an ADDED event is
                        // emitted.
                        onFileCreate(stepFile);
                    }
                }
            }
        }
    }

    @Override
    public void onFileChange(Path file) {
        if (isOutsideProjectTree(file)) {
            return;
        }
        log.info("File changed %s.".formatted(file));
        // Evicting before emitting means listeners that reread the file through FileSystemCache
        // get the new content. The removal also drops any cached path below this one.
        FileSystemCache.remove(file);
        if (FileNames.isProjectFile(file)) {
            Events.emit(new ProjectEvent(ProjectEvent.CHANGED, file));
        } else if (FileNames.isTestCaseFile(file)) {
            Events.emit(new TestCaseEvent(TestCaseEvent.CHANGED, testCaseAndProject(file)));
        } else if (FileNames.isStepResponse(file)) {
            Events.emit(new ResponseEvent(ResponseEvent.CHANGED, file));
        } else if (FileNames.isPropertiesFile(file)) {
            Events.emit(new PropertiesEvent(PropertiesEvent.CHANGED, file));
        } else if (FileNames.isStepFile(file)) {
            Events.emit(new StepEvent(StepEvent.CHANGED, stepAndProject(file)));
        } else {
            log.warning("Unknown change %s.".formatted(file));
        }
    }

    @Override
    public void onFileCreate(Path file) {
        if (isOutsideProjectTree(file)) {
            return;
        }
        log.info("File created %s.".formatted(file));
        if (FileNames.isProjectFile(file)) {
            Events.emit(new ProjectEvent(ProjectEvent.ADDED, file));
        } else if (FileNames.isTestCaseFile(file)) {
            Events.emit(new TestCaseEvent(TestCaseEvent.ADDED, testCaseAndProject(file)));
        } else if (FileNames.isStepResponse(file)) {
            Events.emit(new ResponseEvent(ResponseEvent.ADDED, file));
        } else if (FileNames.isPropertiesFile(file)) {
            Events.emit(new PropertiesEvent(PropertiesEvent.ADDED, file));
        } else if (FileNames.isStepFile(file)) {
            Events.emit(new StepEvent(StepEvent.ADDED, stepAndProject(file)));
        } else {
            log.warning("Unknown creation %s.".formatted(file));
        }
        // A new file that already has content is also reported as changed
        if (!isEmpty(file)) {
            onFileChange(file);
        }
    }

    @Override
    public void onFileDelete(Path file) {
        if (isOutsideProjectTree(file)) {
            return;
        }
        log.info("File deleted: %s.".formatted(file));
        FileSystemCache.remove(file);
        if (FileNames.isProjectFile(file)) {
            Events.emit(new ProjectEvent(ProjectEvent.REMOVED, file));
        } else if (FileNames.isTestCaseFile(file)) {
            Events.emit(new TestCaseEvent(TestCaseEvent.REMOVED, testCaseAndProject(file)));
        } else if (FileNames.isStepResponse(file)) {
            Events.emit(new ResponseEvent(ResponseEvent.REMOVED, file));
        } else if (FileNames.isPropertiesFile(file)) {
            Events.emit(new PropertiesEvent(PropertiesEvent.REMOVED, file));
        } else if (FileNames.isStepFile(file)) {
            Events.emit(new StepEvent(StepEvent.REMOVED, stepAndProject(file)));
        } else {
            log.warning("Unknown deletion %s.".formatted(file));
        }
    }

    @Override
    public void onStop(FileAlterationObserver observer) {
        // commons-io calls onStop at the end of every checkAndNotify, so this fires once per poll
        // and once per manual trigger.
        Events.emit(new UiEvent(UiEvent.WATCHER_HEARTBEAT, root));
    }

    /**
     * Keeps only project.yml or project.properties directly in the root, plus anything under a
     * first-level folder named testcase-*. With root /p: /p/project.yml is kept and /p/notes.txt
     * is dropped. /p/testcase-1/step-2/step.yml is kept because its first name element is
     * testcase-1, and /p/other/x is dropped.
     */
    private boolean isOutsideProjectTree(Path file) {
        final var relative = root.relativize(file);
        if (relative.getNameCount() == 1) { // file directly in the project directory
            return !FileNames.isProjectFile(file) && !(file.endsWith("project.properties"));
        }
        return !FileNames.hasTestCaseFolderName(relative.getName(0));
    }

    /**
     * The project file sits one level above the test case folder: /p/testcase-1/testcase.yml gives
     * /p/project.yml.
     */
    static private TestCaseEvent.TestCaseAndProject testCaseAndProject(Path testCaseFile) {
        final var project = testCaseFile.getParent().getParent().resolve("project.yml");
        return new TestCaseEvent.TestCaseAndProject(testCaseFile, project);
    }

    /**
     * From /p/testcase-1/step-2/step.yml this gives /p/testcase-1/testcase.yml and /p/project.yml.
     */
    static private StepEvent.StepAndProject stepAndProject(Path stepFile) {
        final var testCaseFolderPath = stepFile.getParent().getParent();
        final var testCase = testCaseFolderPath.resolve("testcase.yml");
        final var project = testCaseFolderPath.getParent().resolve("project.yml");
        return new StepEvent.StepAndProject(stepFile, testCase, project);
    }

    private static boolean isEmpty(Path path) {
        try {
            // A file that cannot be sized, such as one already removed, counts as empty.
            return Files.size(path) == 0;
        } catch (IOException ignore) {
            return true;
        }
    }

}
