package com.almenia.sopa.step;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.DoesNotExistException;
import com.almenia.sopa.data.EmptyException;
import com.almenia.sopa.data.FileNames;
import com.almenia.sopa.data.FileSystemCache;
import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.Trash;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.data.yaml.Yaml;
import com.almenia.sopa.testcase.TestCaseRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;

/**
 * Loads, saves and maintains step definitions and folders on disk.
 */
public class StepRepository {

    private static final Logger log = Logger.getLogger(StepRepository.class.getName());

    /**
     * Parked folders are numbered this far above real indexes so that a temporary rename never
     * lands on an existing step folder, e.g. a step bound for index 3 is first parked at 1000003.
     */
    private static final int PARKED_OFFSET = 1_000_000;

    /**
     * Loads the step stored at the given step file.
     *
     * @param stepPath path to the step file
     * @return the parsed step
     * @throws RepositoryException if the file cannot be read or fails to parse
     */
    public static Step get(Path stepPath) throws RepositoryException {
        // A missing file and an unreadable one are both reported as DoesNotExistException, before
        // any cache read is tried.
        if (!Files.isReadable(stepPath))
            throw new DoesNotExistException(stepPath, "Unreadable");

        try {
            var step = FileSystemCache.read(stepPath);
            if (step.isBlank())
                throw new EmptyException(stepPath, "Step file is empty");

            var obj = Yaml.toStep(step);
            if (obj == null)
                throw new RepositoryException(stepPath, "Not a step");

            return obj;
        } catch (RepositoryException repo) {
            throw repo;
        } catch (IOException io) {
            throw new RepositoryException(stepPath, "Could not read file", io);
        } catch (JacksonException mapping) {
            throw new RepositoryException(stepPath, "Bad format", mapping);
        }
    }

    /**
     * Writes the given step to the given step file.
     *
     * @param stepPath where to write the step file
     * @param step     the step to save
     * @return the previous content of the file, or {@code null}
     * if the file did not exist or nothing was changed
     * @throws RepositoryException if the file cannot be written
     */
    public static String update(Path stepPath, Step step) throws RepositoryException {
        return overwrite(stepPath, Yaml.toYaml(step));
    }

    /**
     * Writes arbitrary text to the given step file, e.g. for restoring
     * a previous version of the step.
     *
     * @param stepPath where to write the step file
     * @param content  the content to write
     * @return the previous content of the file, or {@code null}
     * if the file did not exist or nothing was changed
     * @throws RepositoryException if the file cannot be written
     */
    public static String overwrite(Path stepPath, String content) throws RepositoryException {
        try {
            // Comparing against the current text lets an unchanged save return null, which callers
            // take to mean there is nothing to record.
            var previous = Files.exists(stepPath)? Files.readString(stepPath) : null;
            if (content.equals(previous))
                return null;

            Files.writeString(stepPath, content);
            // The cache entry is dropped after writing so the next get re-reads the new content
            // instead of the stale copy.
            FileSystemCache.remove(stepPath);
            // The step file is expected at project/testcase-folder/step-folder/step.yml, so three
            // parents up is the project directory.
            ProjectMonitors.trigger(stepPath.getParent().getParent().getParent()); // project directory
            return previous;
        } catch (IOException io) {
            throw new RepositoryException(stepPath, "Cannot write step", io);
        }
    }

    /**
     * Moves the given step folder to the end of the given target testcase.
     * The step is renamed/renumbered with a number above all others.
     *
     * @param fromStepPath   an existing step file
     * @param toTestCasePath a testcase file to move the step into
     * @throws RepositoryException if paths are not files/dirs of steps/testcases, or anything fails
     */
    public static void move(Path fromStepPath, Path toTestCasePath) throws RepositoryException {
        if (!FileNames.isStepFile(fromStepPath))
            throw new RepositoryException(fromStepPath, "Not a step file to move");

        if (!Files.isDirectory(fromStepPath.getParent()))
            throw new DoesNotExistException(fromStepPath, "Step folder is missing");

        var fromStepFolderPath = fromStepPath.getParent();
        var fromTestCaseFolderPath = fromStepFolderPath.getParent();
        var fromProjectDirectory = fromTestCaseFolderPath.getParent();

        var toTestCaseFolderPath = toTestCasePath.getParent();
        if (!Files.isDirectory(toTestCaseFolderPath))
            throw new DoesNotExistException(toTestCasePath, "Target testcase is missing");

        var toProjectDirectory = toTestCaseFolderPath.getParent();

        String baseName = Utils.baseNameOf(fromStepFolderPath);

        // The target index is taken before moving; a step already in the target testcase counts
        // toward it.
        int highestIndex;
        try {
            highestIndex = Utils.highestIndexOf(toTestCaseFolderPath, baseName);
        } catch (IOException io) {
            throw new RepositoryException(toTestCasePath, "Cannot index step into '%s'".formatted(toTestCaseFolderPath), io);
        }

        // Within the same testcase, a step already holding the highest number is left where it is,
        // so moving it does not just renumber it further.
        if (fromTestCaseFolderPath.equals(toTestCaseFolderPath)) {
            if (Utils.extractNumber(fromStepFolderPath) == highestIndex) {
                log.info("Step '%s' already is the last one, not moving.".formatted(fromStepPath));
                return;
            }
            log.info("Moving step '%s' to the end of its own testcase.".formatted(fromStepPath));
        }

        // The new folder takes the number after the highest one, e.g. highest step-4 gives step-5,
        // with renameIndexed picking another name if that one is already taken.
        var destination = Utils.renameIndexed(toTestCaseFolderPath.resolve(baseName +"-"+ (highestIndex + 1)));
        try {
            Files.move(fromStepFolderPath, destination);
            FileSystemCache.remove(fromStepFolderPath);
        } catch (IOException io) {
            throw new RepositoryException(fromStepPath, "Cannot move step to '%s'".formatted(destination), io);
        }

        // Both projects are notified when the step crosses projects; a move within one project
        // triggers it once.
        ProjectMonitors.trigger(toProjectDirectory);
        if (!fromProjectDirectory.equals(toProjectDirectory))
            ProjectMonitors.trigger(fromProjectDirectory);
    }

    /**
     * Moves the given step before or after the given step on their shared testcase.
     * That src step may be from another testcase or from within the same one.
     *
     * @param fromStepPath an existing step file
     * @param toStepPath   an existing step file
     * @param putBefore    {@code true} for before, {@code false} for after the other step
     * @throws RepositoryException if paths are not files/dirs of steps/testcases, or anything fails
     */
    public static void moveReordering(Path fromStepPath, Path toStepPath, boolean putBefore) throws RepositoryException {
        if (!FileNames.isStepFile(fromStepPath) || !FileNames.isStepFile(toStepPath))
            throw new RepositoryException(fromStepPath, "Reordering takes step files");

        if (fromStepPath.equals(toStepPath)) {
            log.info("Step '%s' dropped on itself, not reordering.".formatted(fromStepPath));
            return;
        }

        if (!Files.isDirectory(fromStepPath.getParent()))
            throw new DoesNotExistException(fromStepPath, "Step folder is missing");

        var fromStepFolderPath  = fromStepPath.getParent();
        var fromTestCaseFolderPath = fromStepFolderPath.getParent();
        var toStepFolderPath  = toStepPath.getParent();
        var toTestCaseFolderPath  = toStepFolderPath.getParent();

        // The list comes from the target testcase, so positions below are positions within that
        // testcase.
        var allSteps = TestCaseRepository.getPathsOfContainedSteps(toTestCaseFolderPath.resolve("testcase.yml"));
        // Removing the source first means its old position no longer counts, and the target index
        // is computed on the list without it; if the source comes from another testcase this
        // removal finds nothing.
        allSteps.remove(fromStepPath); // whether coming from another testcase or not

        int targetIndex = allSteps.indexOf(toStepPath);
        if (targetIndex < 0)
            throw new RepositoryException(toStepPath, "Step is not part of '%s'".formatted(toTestCaseFolderPath));

        // Putting after the target means inserting one slot further, e.g. target at 2 gives
        // insertion at 3.
        int shiftIndex = targetIndex + (putBefore? 0 : 1);

        // Loop through all steps, use our step instead of the one that was removed
        ArrayList<Path> orderedSteps = new ArrayList<>(allSteps);
        orderedSteps.add(shiftIndex, fromStepPath);

        LinkedHashMap<Path, Path> shifting = new LinkedHashMap<>();

        // Only folders whose number differs from their 1-based position are renamed, e.g. a folder
        // step-5 at position 2 is planned to become step-2.
        for (int position = 0; position < orderedSteps.size(); position++) {
            var folder = orderedSteps.get(position).getParent();
            // A source step from another testcase sits in the list but is skipped here; it is
            // moved separately at the end.
            if (!toTestCaseFolderPath.equals(folder.getParent()))
                continue; // out of target testcase

            int index = position + 1; // steps are numbered from 1
            if (Utils.extractNumber(folder) != index)
                shifting.put(folder, Utils.renameIndexed(folder, index));
        }

        var parked = new LinkedHashMap<Path, Path>();

        // first try to easy shift all wrong steps out of the way
        for (var shift : shifting.entrySet()) {
            var slot = Utils.renameIndexed(shift.getKey(), PARKED_OFFSET + Utils.extractNumber(shift.getValue()));
            moveFolder(shift.getKey(), slot, fromStepPath);
            // The map keeps insertion order, so the second pass places folders in the same order
            // they were parked.
            parked.put(slot, shift.getValue());
        }

        // then safely shift parked folders to correct places
        for (var park : parked.entrySet())
            moveFolder(park.getKey(), park.getValue(), fromStepPath);

        // move src step folder to correct location
        if (!toTestCaseFolderPath.equals(fromTestCaseFolderPath)) {
            // A step from another testcase lands at its 1-based position, which is the insertion
            // index plus one.
            var destination = Utils.renameIndexed(toTestCaseFolderPath.resolve(Utils.baseNameOf(fromStepFolderPath)), shiftIndex + 1);
            moveFolder(fromStepFolderPath, destination, fromStepPath);
        }

        var toProjectDirectory = toTestCaseFolderPath.getParent();
        ProjectMonitors.trigger(toProjectDirectory);
        // The source project is triggered too when the step came from another project.
        if (!toProjectDirectory.equals(fromTestCaseFolderPath.getParent()))
            ProjectMonitors.trigger(fromTestCaseFolderPath.getParent());
    }

    /**
     * Moves the source folder to the destination one.
     *
     * @param source       source folder
     * @param destination  target folder
     * @param reportedPath path of the source's step file, to be reported with an exception
     * @throws RepositoryException if the folder cannot be moved
     */
    private static void moveFolder(Path source, Path destination, Path reportedPath) throws RepositoryException {
        // Renaming a folder onto itself is skipped, so a planned rename that changes nothing does
        // not fail.
        if (source.equals(destination))
            return;
        try {
            Files.move(source, destination);
            FileSystemCache.remove(source);
        } catch (IOException io) {
            log.log(Level.SEVERE, "While reordering, cannot shift step '%s' to '%s'".formatted(source, destination), io);
            throw new RepositoryException(reportedPath, "Cannot shift step to '%s'".formatted(destination), io);
        }
    }

    /**
     * Deletes the given step from its testcase folder, including all the step folder contents.
     *
     * @param stepPath the step to delete
     * @throws RepositoryException if the action fails due to any reason
     */
    public static void delete(Path stepPath) throws RepositoryException {
        var stepFolderPath = stepPath.getParent();

        try {
            // A step folder that does not exist counts as already deleted; the finally block still
            // runs.
            if (!Files.isDirectory(stepFolderPath))
                return;

            try (var walk = Files.walk(stepFolderPath)) {
                // Reverse path order lists children before their parents, so files are removed
                // before the folders that hold them.
                walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.delete(p); // deeper items first
                            } catch (IOException ignored) {
                            }
                        });
            }
            if (Files.exists(stepFolderPath)) // just in case
                throw new IOException("Not deleted.");

        } catch (IOException io) {
            throw new RepositoryException(stepPath, "Cannot delete step '%s'".formatted(stepFolderPath), io);

        } finally {
            FileSystemCache.remove(stepFolderPath);
            ProjectMonitors.trigger(stepPath.getParent().getParent().getParent()); // project directory
        }
    }

    /**
     * Moves the given step from its testcase folder into the trash.
     *
     * @param stepPath the step to delete
     * @return the kept step folder in the trash
     * @throws RepositoryException if the action fails due to any reason
     */
    public static Path trash(Path stepPath) throws RepositoryException {
        try {
            // The whole step folder is trashed, not only the step file, and the returned trash
            // location is what restore needs later.
            return Trash.keep(stepPath.getParent());

        } catch (IOException io) {
            throw new RepositoryException(stepPath, "Cannot delete step '%s'".formatted(stepPath.getParent()), io);

        } finally {
            FileSystemCache.remove(stepPath.getParent());
            ProjectMonitors.trigger(stepPath.getParent().getParent().getParent()); // project directory
        }
    }

    /**
     * Restores the given trashed step folder back to the given step file.
     *
     * @param stepPath the step to restore
     * @param kept     the step folder in the trash
     * @throws RepositoryException if the action fails due to any reason
     */
    public static void restore(Path stepPath, Path kept) throws RepositoryException {
        try {
            Trash.restore(kept, stepPath.getParent());

        } catch (IOException io) {
            // The IOException message is passed through as the reported reason for the failed
            // restore.
            throw new RepositoryException(stepPath, io.getMessage(), io);

        } finally {
            ProjectMonitors.trigger(stepPath.getParent().getParent().getParent()); // project directory
        }
    }
}
