package com.almenia.sopa.step;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.undo.Undo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point for the logic related to step actions.
 */
public class StepService {

    private static final Logger log = Logger.getLogger(StepService.class.getName());

    /** name suffix given to copies */
    public static final String COPY_SUFFIX = " (copia)";

    /**
     * Returns the step under the given step file.
     *
     * @param stepPath a step file
     * @return a step, or {@code null} when an alert was shown to the user
     */
    public static Step read(Path stepPath) {
        try {
            // Read failures are turned into an alert and null, so callers only need to check for
            // null.
            return StepRepository.get(stepPath);

        } catch (RepositoryException readWriteOrParseErr) {
            log.log(Level.SEVERE, "Cannot read step %s.".formatted(stepPath), readWriteOrParseErr);

            Utils.alert("Fallo de fichero", "No se ha podido abrir el paso:\n%s".formatted(stepPath), readWriteOrParseErr.getMessage());
            return null;
        }
    }

    /**
     * Returns the name of the step under the given step file.
     *
     * @param stepPath a step file
     * @return the step's name, or the folder name, with no alerts to the user
     */
    public static String nameOf(Path stepPath) {
        try {
            return StepRepository.get(stepPath).getName();

        } catch (RepositoryException unreadable) {
            log.log(Level.FINE, "Cannot read name of step %s.".formatted(stepPath), unreadable);
            // Falls back to the step folder name so listings still show something for a broken
            // step, without an alert.
            return stepPath.getParent().getFileName().toString();
        }
    }

    /**
     * Creates a step with default contents in the first free step folder.
     *
     * @param testCasePath a testcase file of the folder where the new step's folder should be created
     */
    public static void create(Path testCasePath) {
        // New steps start at step-1; if that exists, renameIndexed chooses a free name instead.
        var stepFolderPath = testCasePath.getParent().resolve("step-1");
        if (Files.exists(stepFolderPath)) // take the next free index instead
            stepFolderPath = Utils.renameIndexed(stepFolderPath);

        try {
            Files.createDirectory(stepFolderPath);

        } catch (IOException cannotCreate) {
            log.log(Level.SEVERE, "Cannot create step directory %s.".formatted(stepFolderPath), cannotCreate);

            Utils.alert("Fallo de fichero", "No se ha podido crear el paso:\n%s".formatted(stepFolderPath), cannotCreate.getMessage());
            return;
        }

        var step = new Step("nuevo paso");
        // Written through write so that creating the step is recorded for undo like any other
        // save.
        write(stepFolderPath.resolve("step.yml"), step);
    }

    /**
     * Writes the given state of the step according to the given path,
     * allowing the change to be undone.
     * Headers with no label, or with no value, are deleted before writing.
     *
     * @param stepPath a step file
     * @param step     the step to write
     * @return {@code true} for success, {@code false} after alerting the user
     */
    public static boolean write(Path stepPath, Step step) {
        // Headers with a blank or null label or value are dropped before saving, so they never
        // reach the file.
        step.getHeaders().entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue().isBlank());

        try {
            // The previous content returned by update, null if the file was new or unchanged, is
            // handed to Undo as the state to restore.
            Undo.modified(Kind.step, stepPath, StepRepository.update(stepPath, step));
            return true;

        } catch (RepositoryException cannotWrite) {
            log.log(Level.SEVERE, "Cannot write step %s.".formatted(stepPath), cannotWrite);

            Utils.alert("Fallo de fichero", "No se ha podido guardar el paso:\n%s".formatted(stepPath), cannotWrite.getMessage());
            return false;
        }
    }

    /**
     * Restores the whole contents of the step under the given step file,
     * i.e. a state retrieved before a change, so no new save is recorded.
     *
     * @param stepPath a step file
     * @param content  step content
     * @return {@code true} for success, {@code false} if not undone after alerting the user
     */
    public static boolean overwrite(Path stepPath, String content) {
        log.info("Undoing changes to step %s.".formatted(stepPath));

        try {
            // Goes straight to the repository so restoring an old state is not itself recorded as
            // a new change.
            StepRepository.overwrite(stepPath, content);
            return true;

        } catch (RepositoryException cannotWrite) {
            log.log(Level.WARNING, "Cannot undo changes to step %s.".formatted(stepPath), cannotWrite);

            Utils.alert("No se puede deshacer", "No se ha podido restaurar el paso:\n%s".formatted(stepPath), cannotWrite.getMessage());
            return false;
        }
    }

    /**
     * Copies the given step into the given testcase,
     * and gives the new step a name based on the original.
     *
     * @param stepPath       a step file
     * @param toTestCasePath a testcase file
     * @param nameSuffix     something to append to the new step's name
     * @return the copy's step file, or {@code null} when an alert
     * was shown to the user
     */
    public static Path copyInto(Path stepPath, Path toTestCasePath, String nameSuffix) {
        log.info("Copying step %s into testcase %s.".formatted(stepPath, toTestCasePath));

        var step = read(stepPath);
        if (step == null)
            return null;

        var toTestCaseFolderPath = toTestCasePath.getParent();

        Path copiedStepFolderPath = null;
        try {
            int highestIndex = Utils.highestIndexOf(toTestCaseFolderPath, "step");

            // The copy gets the number after the highest existing step folder, e.g. highest step-3
            // gives step-4.
            copiedStepFolderPath = Utils.renameIndexed(toTestCaseFolderPath.resolve("step-" + (highestIndex + 1)));
            Files.createDirectory(copiedStepFolderPath);

        } catch (IOException cannotCreate) {
            log.log(Level.SEVERE, "Cannot create step directory in %s.".formatted(toTestCaseFolderPath), cannotCreate);

            Utils.alert("Fallo de fichero", "No se ha podido crear el paso en:\n%s".formatted(toTestCaseFolderPath), cannotCreate.getMessage());
            return null;
        }

        // A cut keeps the name unchanged since the suffix passed is empty; a copy adds
        // COPY_SUFFIX.
        step.setName(step.getName() + nameSuffix);

        var copiedStepPath = copiedStepFolderPath.resolve("step.yml");
        if (write(copiedStepPath, step)) {
            return copiedStepPath;
        }

        // When writing the copy fails, its freshly created folder is removed so no empty step
        // folder is left behind.
        try {
            StepRepository.delete(copiedStepPath);
        } catch (RepositoryException leftover) {
            log.log(Level.WARNING, "Cannot clean up failed step copy %s.".formatted(copiedStepPath), leftover);
        }
        return null;
    }

    /**
     * Pastes the copied step into the given testcase,
     * removing the original if it was cut.
     *
     * @param stepPath       the copied/cut step file
     * @param toTestCasePath a testcase file that the step's pasted copy will end up in
     * @param cut            {@code true} for when the "cut" step operation was used, {@code false} for "copy"
     */
    public static void pasteOnTestCase(Path stepPath, Path toTestCasePath, boolean cut) {
        log.info("Pasting %s step %s onto testcase %s.".formatted(cut? "cut" : "copied", stepPath, toTestCasePath));

        var copiedStepPath = copyInto(stepPath, toTestCasePath, cut? "" : COPY_SUFFIX);
        if (copiedStepPath == null)
            return; // copying failed, alert was shown

        // The original is erased only after the copy succeeded, so a failed paste never loses the
        // step.
        if (cut)
            erase(stepPath);
    }

    /**
     * Pastes the copied step directly below the given one,
     * removing the original if it was cut.
     *
     * @param stepPath   the copied/cut step file
     * @param toStepPath a step file that the step's pasted copy will appear right below in its testcase
     * @param cut        {@code true} for when the "cut" step operation was used, {@code false} for "copy"
     */
    public static void pasteBelow(Path stepPath, Path toStepPath, boolean cut) {
        log.info("Pasting %s step %s below step %s.".formatted(cut? "cut" : "copied", stepPath, toStepPath));

        // Cutting a step onto itself would erase the only copy after placing it, so nothing is
        // done.
        if (cut && stepPath.equals(toStepPath)) {
            log.info("Step %s cut onto itself, not pasting.".formatted(stepPath));
            return;
        }

        var toTestCasePath = toStepPath.getParent().getParent().resolve("testcase.yml");

        var copiedStepPath = copyInto(stepPath, toTestCasePath, cut? "" : COPY_SUFFIX);
        if (copiedStepPath == null)
            return; // copying failed, alert was shown

        // The original is erased before reordering so its folder no longer takes a position when
        // the testcase is renumbered.
        if (cut)
            erase(stepPath);

        try {
            // The copy is first placed at the end and then moved to just after the target step.
            StepRepository.moveReordering(copiedStepPath, toStepPath, false);

        } catch (RepositoryException cannotReorder) {
            log.log(Level.SEVERE, "Cannot place step %s below %s.".formatted(copiedStepPath, toStepPath), cannotReorder);

            Utils.alert("Fallo de fichero", "No se ha podido colocar el paso pegado tras:\n%s".formatted(toStepPath), cannotReorder.getMessage());
        }
    }

    /**
     * Toggles the given step's active flag.
     *
     * @param stepPath a step file
     */
    public static void toggleActive(Path stepPath) {
        log.info("Toggling step %s.".formatted(stepPath));
        var step = read(stepPath);
        if (step == null)
            return;

        step.setActive(!step.isActive());
        write(stepPath, step);
    }


    /**
     * Duplicates the given step.
     *
     * @param stepPath a step file
     */
    public static void duplicate(Path stepPath) {
        log.info("Duplicating step %s.".formatted(stepPath));
        var stepFolderPath = stepPath.getParent();
        // The duplicate goes into a free folder chosen by renameIndexed, next to the original in
        // the same testcase.
        var copiedStepFolderPath = Utils.renameIndexed(stepFolderPath);
        var copiedStepPath = copiedStepFolderPath.resolve("step.yml");

        try {
            Utils.copyDirectory(stepFolderPath, copiedStepFolderPath);

            var step = StepRepository.get(stepPath);
            step.setName(step.getName() + COPY_SUFFIX);
            // The directory copy already brought step.yml along, so this only rewrites it with the
            // suffixed name.
            StepRepository.update(copiedStepPath, step);

        } catch (IOException readWriteParseError) {
            log.log(Level.SEVERE, "Cannot copy step %s.".formatted(stepPath), readWriteParseError);

            Utils.alert("Fallo de fichero", "No se ha podido copiar el paso:\n%s".formatted(stepPath), readWriteParseError.getMessage());
        }
    }

    /**
     * Deletes the given step.
     *
     * @param stepPath a step file
     */
    public static void delete(Path stepPath) {
        log.info("Deleting step %s.".formatted(stepPath));
        try {
            // The step is moved to the trash rather than deleted, and its trash location is stored
            // so the delete can be undone.
            Undo.deleted(Kind.step, stepPath, StepRepository.trash(stepPath));

        } catch (RepositoryException readWriteParseError) {
            log.log(Level.SEVERE, "Cannot delete step %s.".formatted(stepPath), readWriteParseError);

            Utils.alert("Fallo de fichero", "No se ha podido eliminar el paso:\n%s".formatted(stepPath), readWriteParseError.getMessage());
        }
    }

    /**
     * Puts the given step back from the given trashed folder,
     * a state before its deletion, so no new delete is recorded.
     *
     * @param stepPath a step file
     * @param kept     a step folder in the trash
     * @return {@code true} for success, {@code false} if not undone after alerting the user
     */
    public static boolean restore(Path stepPath, Path kept) {
        log.info("Restoring step %s.".formatted(stepPath));
        try {
            StepRepository.restore(stepPath, kept);
            return true;

        } catch (RepositoryException cannotRestore) {
            log.log(Level.WARNING, "Cannot restore step %s.".formatted(stepPath), cannotRestore);

            Utils.alert("No se puede deshacer", "No se ha podido restaurar el paso:\n%s".formatted(stepPath), cannotRestore.getMessage());
            return false;
        }
    }

    /**
     * Cut steps are removed permanently rather than trashed, because the pasted copy already holds
     * their content.
     */
    private static void erase(Path stepPath) {
        try {
            StepRepository.delete(stepPath);

        } catch (RepositoryException readWriteParseError) {
            log.log(Level.SEVERE, "Cannot erase cut step %s.".formatted(stepPath), readWriteParseError);

            Utils.alert("Fallo de fichero", "No se ha podido eliminar el paso cortado:\n%s".formatted(stepPath), readWriteParseError.getMessage());
        }
    }
}
