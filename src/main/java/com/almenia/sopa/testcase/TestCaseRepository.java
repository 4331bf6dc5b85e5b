/*
 * Reads, writes, moves, copies and removes a testcase stored as a directory whose testcase.yml
 * holds the YAML form of a TestCase. Most methods take the testcase.yml path and derive the
 * testcase directory as its parent and the project directory as its grandparent; copy works on
 * directories instead. Changes evict the affected path from FileSystemCache so later reads see
 * fresh content, and call ProjectMonitors.trigger on the project directories involved. I/O and
 * parse failures are wrapped in RepositoryException carrying the failing path.
 */
package com.almenia.sopa.testcase;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.DoesNotExistException;
import com.almenia.sopa.data.EmptyException;
import com.almenia.sopa.data.FileSystemCache;
import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.Trash;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.data.yaml.Yaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;

/**
 * Manages an individual testcase of the test suite: a directory holding a testcase.yml file
 * and the directories of its steps.
 */
public class TestCaseRepository {

    private static final Logger log = Logger.getLogger(TestCaseRepository.class.getName());

    /**
     * Reads through FileSystemCache, so the text comes from the cache until overwrite, move,
     * delete or trash evicts the path; blank text and a null mapping result are reported as
     * distinct errors.
     */
    public static TestCase get(Path testCasePath) throws RepositoryException {
        if (!Files.isReadable(testCasePath))
            throw new DoesNotExistException(testCasePath, "Unreadable");
        try {
            var testCase = FileSystemCache.read(testCasePath);
            if (testCase.isBlank()) throw new EmptyException(testCasePath, "TestCase file is empty");
            var obj = Yaml.toTestCase(testCase);
            if (obj == null) throw new RepositoryException(testCasePath, "Not a testcase");
            return obj;
        } catch (RepositoryException repo) {
            throw repo;
        } catch (IOException io) {
            throw new RepositoryException(testCasePath, "Could not read file", io);
        } catch (JacksonException mapping) {
            throw new RepositoryException(testCasePath, "Bad format", mapping);
        }
    }

    public static String update(Path testCasePath, TestCase testCase) throws RepositoryException {
        return overwrite(testCasePath, Yaml.toYaml(testCase));
    }

    /**
     * Returns the previous file content for undo, or null when the content is unchanged (nothing
     * is written or triggered) or when the file did not exist yet. The comparison reads the disk
     * directly, not the cache.
     */
    public static String overwrite(Path testCasePath, String content) throws RepositoryException {
        try {
            var previous = Files.exists(testCasePath) ? Files.readString(testCasePath) : null;
            if (content.equals(previous))
                return null;

            Files.writeString(testCasePath, content);
            // Evicting after the write makes the next get parse the new content rather than the
            // cached old one.
            FileSystemCache.remove(testCasePath);
            ProjectMonitors.trigger(testCasePath.getParent().getParent());
            return previous;
        } catch (IOException io) {
            throw new RepositoryException(testCasePath, "Cannot write testcase", io);
        }
    }

    /**
     * toProjectPath is a file inside the target project, whose parent is the project directory;
     * the whole testcase directory moves there. Within the same project nothing moves, it only
     * logs and returns.
     */
    public static void move(Path fromTestCasePath, Path toProjectPath) throws RepositoryException {
        if (!Files.exists(fromTestCasePath))
            throw new RepositoryException(fromTestCasePath, "From testcase does not exist.");
        if (!Files.exists(toProjectPath))
            throw new RepositoryException(fromTestCasePath, "To project does not exist.");

        log.info("Moving testcase %s onto testcase %s.".formatted(fromTestCasePath, toProjectPath));
        var fromTestCaseDirectory = fromTestCasePath.getParent();
        var fromProjectDirectory = fromTestCaseDirectory.getParent();
        var toProjectDirectory = toProjectPath.getParent();
        if (fromProjectDirectory.equals(toProjectDirectory)) {
            log.warning("Haven't implemented reordering yet.");
            return;
        }

        // The destination keeps the source directory name, passed through Utils.renameIndexed
        // before the move.
        var destination = Utils.renameIndexed(toProjectDirectory.resolve(fromTestCaseDirectory.getFileName()));
        try {
            Files.move(fromTestCaseDirectory, destination);
            FileSystemCache.remove(fromTestCaseDirectory);
        } catch (IOException io) {
            throw new RepositoryException(fromTestCasePath, "Cannot move testcase to '%s'".formatted(destination), io);
        }

        ProjectMonitors.trigger(toProjectDirectory);
        if (!fromProjectDirectory.equals(toProjectDirectory))
            ProjectMonitors.trigger(fromProjectDirectory);
    }

    /**
     * Takes directories, not testcase.yml paths, and refuses to overwrite an existing target
     * directory.
     */
    public static void copy(Path fromTestCaseDirectory, Path toTestCaseDirectory) throws RepositoryException {
        if (!Files.isDirectory(fromTestCaseDirectory))
            throw new RepositoryException(fromTestCaseDirectory, "TestCase to clone does not exist");
        if (Files.exists(toTestCaseDirectory))
            throw new RepositoryException(toTestCaseDirectory, "TestCase folder already exists");

        log.info("Copying testcase %s onto testcase %s.".formatted(fromTestCaseDirectory, toTestCaseDirectory));
        try {
            // Read before the folder is created, so an unreadable test case leaves nothing behind.
            var testCase = TestCaseRepository.get(fromTestCaseDirectory.resolve("testcase.yml"));
            Files.createDirectory(toTestCaseDirectory);
            // The new testcase name comes from the target directory name, e.g. "login_flow-2"
            // becomes "login flow 2" and then "Login flow 2".
            var rename = toTestCaseDirectory
                    .getFileName()
                    .toString()
                    .replaceAll("-", " ")
                    .replaceAll("_", " ");
            rename = Character.toUpperCase(rename.charAt(0)) + rename.substring(1);
            testCase.setName(rename);
            var yaml = Yaml.toYaml(testCase);
            Files.writeString(toTestCaseDirectory.resolve("testcase.yml"), yaml);
            // The predicate matches only testcase.yml, the file just written with the new name.
            Utils.copyDirectory(fromTestCaseDirectory, toTestCaseDirectory, path -> "testcase.yml".equals(path.getFileName().toString()));
        } catch (RepositoryException e) {
            throw e;
        } catch (IOException io) {
            throw new RepositoryException(toTestCaseDirectory, "Could create step file", io);
        }

        // Both project directories are refreshed when the copy crosses projects, since each
        // listing changed.
        var fromProjectDirectory = fromTestCaseDirectory.getParent();
        var toProjectDirectory = toTestCaseDirectory.getParent();
        ProjectMonitors.trigger(toProjectDirectory);
        if (!fromProjectDirectory.equals(toProjectDirectory))
            ProjectMonitors.trigger(fromProjectDirectory);
    }

    /**
     * Deletes permanently, without going through Trash. A missing testcase.yml returns before the
     * try, so nothing is evicted or triggered in that case.
     */
    public static void delete(Path testCasePath) throws RepositoryException {
        if (!Files.exists(testCasePath))
            return;
        var testCaseDirectory = testCasePath.getParent();
        try {
            if (!Files.isDirectory(testCaseDirectory))
                return;
            try (var walk = Files.walk(testCaseDirectory)) {  // reverse order deletes children before their parents
                walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                // Single failures are ignored so the walk continues; the existence
                                // check afterwards turns any leftover into one error.
                                Files.delete(p);
                            } catch (IOException ignored) {
                            }
                        });
            }
            // If any file survived, its parent directory cannot be removed, so checking the
            // testcase directory alone detects a partial delete.
            if (Files.exists(testCaseDirectory))
                throw new IOException("Not deleted.");
        } catch (IOException io) {
            throw new RepositoryException(testCaseDirectory, "Could not delete testcase", io);
        } finally {
            FileSystemCache.remove(testCaseDirectory);
            ProjectMonitors.trigger(testCasePath.getParent().getParent());
        }
    }

    /**
     * Collects every step.yml at any depth below the testcase directory, ordered by
     * Utils.STEP_ORDER.
     */
    public static List<Path> getPathsOfContainedSteps(Path testCasePath) throws RepositoryException {
        var testCaseDirectory = testCasePath.getParent();
        if (!Files.isDirectory(testCaseDirectory))
            throw new RepositoryException(testCaseDirectory, "TestCase does not exist");
        try (var walk = Files.walk(testCaseDirectory)) {
            return walk
                    .filter(n -> "step.yml".equals(n.getFileName().toString()))
                    .sorted(Utils.STEP_ORDER)
                    .collect(Collectors.toList());
        } catch (IOException io) {
            throw new RepositoryException(testCaseDirectory, "Cannot walk directory");
        }
    }

    /**
     * Returns the location Trash.keep reports for the kept directory; callers pass it later to
     * restore. Cache eviction and the project trigger run whether or not keeping succeeded.
     */
    public static Path trash(Path testCasePath) throws RepositoryException {
        try {
            return Trash.keep(testCasePath.getParent());
        } catch (IOException io) {
            throw new RepositoryException(testCasePath, "Could not delete testcase", io);
        } finally {
            FileSystemCache.remove(testCasePath.getParent());
            ProjectMonitors.trigger(testCasePath.getParent().getParent());
        }
    }

    /**
     * kept must be a value returned by trash; the IOException message is passed through as the
     * error text.
     */
    public static void restore(Path testCasePath, Path kept) throws RepositoryException {
        try {
            Trash.restore(kept, testCasePath.getParent());
        } catch (IOException io) {
            throw new RepositoryException(testCasePath, io.getMessage(), io);
        } finally {
            ProjectMonitors.trigger(testCasePath.getParent().getParent());
        }
    }

}
