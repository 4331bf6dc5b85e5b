/*
 * Wraps ProjectRepository for interactive callers. Read and write failures are logged and shown as
 * a Spanish alert instead of being thrown, and methods that return a value signal failure with
 * null or false. Writes and deletes record undo data through Undo. Create, duplicate and open
 * start folder monitors, while close (and so delete) stops them and emits a REMOVED ProjectEvent.
 * Arguments are project file paths, except for create, whose parent folder is the monitored unit.
 */
package com.almenia.sopa.project;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.ProjectEvent;
import com.almenia.sopa.migrations.Migration;
import com.almenia.sopa.undo.Undo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectService {

	private static final Logger log = Logger.getLogger(ProjectService.class.getName());

	/**
	 * Callers must handle the null returned after a failed read.
	 */
	public static Project read(Path projectPath) {
		try {
			return ProjectRepository.get(projectPath);
		} catch (RepositoryException readOrParseErr) {
			log.log(Level.SEVERE, "Cannot read project %s.".formatted(projectPath), readOrParseErr);
			Utils.alert("Fallo de fichero",
					"No se ha podido abrir el fichero del proyecto:\n%s".formatted(projectPath),
					readOrParseErr.getMessage());
			return null;
		}
	}

	/**
	 * On failure the folder name is used quietly at FINE level, with no alert. For example,
	 * ".../checkout/project.yml" yields "checkout".
	 */
	public static String nameOf(Path projectPath) {
		try {
			return ProjectRepository.get(projectPath).getName();
		} catch (RepositoryException unreadable) {
			log.log(Level.FINE, "Cannot read name of project %s.".formatted(projectPath), unreadable);
			return projectPath.getParent().getFileName().toString();
		}
	}

	public static void write(Path projectPath, Project project) {
		removeBlankHeaders(project);
		try {
			// update returns the previous file content, or null when nothing changed, and that
			// value is what Undo records as the prior state.
			Undo.modified(Kind.project, projectPath, ProjectRepository.update(projectPath, project));
		} catch (RepositoryException cannotWrite) {
			log.log(Level.SEVERE, "Cannot write project %s.".formatted(projectPath), cannotWrite);
			Utils.alert("Fallo de fichero",
					"No se ha podido guardar el proyecto:\n%s".formatted(projectPath),
					cannotWrite.getMessage());
		}
	}

	/**
	 * Unlike write, this records nothing with Undo and does not strip headers; the content is
	 * written as given.
	 */
	public static boolean overwrite(Path projectPath, String content) {
		log.info("Undoing changes to project %s.".formatted(projectPath));
		try {
			ProjectRepository.overwrite(projectPath, content);
			return true;
		} catch (RepositoryException cannotWrite) {
			log.log(Level.WARNING, "Cannot undo changes to project %s.".formatted(projectPath), cannotWrite);
			Utils.alert("No se puede deshacer",
					"No se ha podido restaurar el proyecto:\n%s".formatted(projectPath),
					cannotWrite.getMessage());
			return false;
		}
	}

	private static void removeBlankHeaders(Project project) {
		// Mutates the caller's project: any header whose key or value is null or blank is dropped,
		// e.g. an entry "Auth" with value "" is removed.
		project.getHeaders().entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey().isBlank()
				|| entry.getValue() == null || entry.getValue().isBlank());
	}

	public static boolean create(Path projectDirectory, Project project, boolean createAgentsFile) {
		log.info("Creating project %s.".formatted(projectDirectory));
		removeBlankHeaders(project);
		try {
			// If the agents file fails after the project file was written, the project files stay
			// on disk, but no monitor is started and false is returned.
			ProjectRepository.initializeProject(projectDirectory, project);
			if (createAgentsFile) {
				ProjectRepository.writeAgentsFile(projectDirectory);
			}
			ProjectMonitors.start(projectDirectory);
			return true;
		} catch (RepositoryException directoryInaccessible) {
			log.log(Level.WARNING, "Create project error.", directoryInaccessible);
			Utils.alert("Fallo de fichero",
					"No se ha podido crear el proyecto:\n%s".formatted(projectDirectory),
					directoryInaccessible.getMessage());
			return false;
		}
	}

	public static void duplicate(Path projectPath) {
		log.info("Copying project %s.".formatted(projectPath));
		// Both paths are declared outside the try so the alert can name them; either may still be
		// null if the failure happens before it is assigned.
		Path copiedProjectDirectory = null, toProjectDirectory = null;
		try {
			copiedProjectDirectory = projectPath.getParent();
			toProjectDirectory = Utils.renameIndexed(copiedProjectDirectory);
			ProjectRepository.copyProjectDirectory(copiedProjectDirectory, toProjectDirectory);
			ProjectMonitors.start(toProjectDirectory);
		} catch (RepositoryException readWriteOrParseErr) {
			log.log(Level.WARNING, "Copy project error.", readWriteOrParseErr);
			Utils.alert("Fallo de fichero",
					"No se ha podido copiar el proyecto de orgigen/destino:\n%s\n%s"
							.formatted(copiedProjectDirectory, toProjectDirectory),
					readWriteOrParseErr.getMessage());
		}
	}

	public static void close(Path projectPath) {
		log.info("Closing project %s.".formatted(projectPath));
		// The folder monitor is stopped first, then listeners are told, so the monitor sends no
		// file event for a project already removed.
		ProjectMonitors.stop(projectPath.getParent());
		Events.emit(new ProjectEvent(ProjectEvent.REMOVED, projectPath));
	}

	public static void delete(Path projectPath) {
		log.info("Deleting project %s.".formatted(projectPath));
		// Closing first stops monitoring and tells listeners before the folder is moved. If
		// trashing fails and the project file is still there, it is reopened so monitoring
		// resumes.
		close(projectPath);
		try {
			Undo.deleted(Kind.project, projectPath, ProjectRepository.trashProject(projectPath));
		} catch (RepositoryException cannotDeleteAllFiles) {
			log.log(Level.WARNING, "Delete project error.", cannotDeleteAllFiles);
			Utils.alert("Fallo de fichero",
					"No se ha podido eliminar el proyecto:\n%s".formatted(projectPath),
					cannotDeleteAllFiles.getMessage());
			if (Files.exists(projectPath)) {
				open(projectPath);
			}
		}
	}

	public static boolean restore(Path projectPath, Path kept) {
		log.info("Restoring project %s.".formatted(projectPath));
		try {
			ProjectRepository.restoreProject(projectPath, kept);
		} catch (RepositoryException cannotRestore) {
			log.log(Level.WARNING, "Cannot restore project %s.".formatted(projectPath), cannotRestore);
			Utils.alert("No se puede deshacer",
					"No se ha podido restaurar el proyecto:\n%s".formatted(projectPath),
					cannotRestore.getMessage());
			return false;
		}
		// open reports its own errors, so true means the files were restored even if reopening
		// then alerts.
		open(projectPath);
		return true;
	}

	public static void open(Path projectPath) {
		try {
			// Migration runs before the read, and the parsed project is discarded. The read only
			// confirms the file parses, so an unreadable project gets an alert and no monitor.
			Migration.migrate(projectPath);
			ProjectRepository.get(projectPath);
			ProjectMonitors.start(projectPath.getParent());
		} catch (RepositoryException repo) {
			Utils.alert("Error de lectura",
					"Error al abrir el proyecto",
					repo.getMessage());
		}
	}

}
