/*
 * Reads, writes, creates, copies and trashes projects on disk. A project is a "project.yml" file,
 * and its parent folder holds the test case folders and any other project files. Reads go through
 * FileSystemCache and are parsed by Yaml into a Project. Overwrite and initializeProject drop the
 * file's cache entry after writing, so the next get parses fresh text. I/O and parse failures are
 * wrapped in RepositoryException with the path. Most methods take the project file path and use
 * its parent as the project directory.
 */
package com.almenia.sopa.project;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.DoesNotExistException;
import com.almenia.sopa.data.EmptyException;
import com.almenia.sopa.data.FileNames;
import com.almenia.sopa.data.FileSystemCache;
import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.Trash;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.Yaml;
import com.almenia.sopa.testcase.TestCaseRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;

public class ProjectRepository {

	/**
	 * The readability check turns a missing or unreadable file into DoesNotExistException before
	 * any I/O is tried. A blank file, YAML that maps to null, and malformed YAML each get their
	 * own exception and message.
	 */
	public static Project get(Path projectPath) throws RepositoryException {
		if (!Files.isReadable(projectPath)) {
			throw new DoesNotExistException(projectPath, "Unreadable");
		}
		try {
			String project = FileSystemCache.read(projectPath);
			if (project.isBlank()) {
				throw new EmptyException(projectPath, "Project file is empty");
			}
			var obj = Yaml.toProject(project);
			if (obj == null) {
				throw new RepositoryException(projectPath, "Not a project");
			}
			return obj;
		} catch (RepositoryException repo) {
			// The exceptions raised by the checks inside the try pass through unchanged rather
			// than being rewrapped.
			throw repo;
		} catch (IOException io) {
			throw new RepositoryException(projectPath, "Could not read file", io);
		} catch (JacksonException mapping) {
			throw new RepositoryException(projectPath, "Bad format", mapping);
		}
	}

	/**
	 * @return original content if overwritten, or {@code null} if identical (no writing happened)
	 *
	 */
	public static String update(Path projectPath, Project project) throws RepositoryException {
		return overwrite(projectPath, Yaml.toYaml(project));
	}

	/**
	 * @return original content if overwritten, or {@code null} if identical (no writing happened)
	 *
	 */
	public static String overwrite(Path projectPath, String content) throws RepositoryException {
		try {
			// NOTE: readString will itself throw an IOException if the file does not exist
			String previous = Files.exists(projectPath) ? Files.readString(projectPath) : null;
			// Equal content returns null without writing, clearing the cache or triggering
			// monitors. A missing file also yields null: previous is null, the content is written,
			// and null is returned.
			if (content.equals(previous)) {
				return null;
			}
			Files.writeString(projectPath, content);
			// The cached text is dropped before the folder's monitors are triggered, so anything
			// reacting to the trigger re-reads the new content.
			FileSystemCache.remove(projectPath);
			ProjectMonitors.trigger(projectPath.getParent());
			return previous;
		} catch (IOException io) {
			throw new RepositoryException(projectPath, "Cannot write project", io);
		}
	}

	/**
	 * Only direct children of the project folder are scanned. A child counts when it is a
	 * directory with a test case folder name that holds testcase.yml. Test cases are ordered by
	 * Utils.STEP_ORDER, and each one's step paths are appended in that order.
	 */
	public static List<Path> getPathsOfContainedSteps(Path projectPath) throws RepositoryException {
		List<Path> testCases;
		try (var children = Files.list(projectPath.getParent())) {
			testCases = children
					.filter(folder -> Files.isDirectory(folder) && FileNames.hasTestCaseFolderName(folder))
					.map(folder -> folder.resolve("testcase.yml"))
					.filter(file -> Files.exists(file))
					.sorted(Utils.STEP_ORDER)
					.toList();
		} catch (IOException io) {
			throw new RepositoryException(projectPath, "Cannot list testcases", io);
		}
		var steps = new ArrayList<Path>();
		for (var testCase : testCases) {
			steps.addAll(TestCaseRepository.getPathsOfContainedSteps(testCase));
		}
		return steps;
	}

	/**
	 * Whether a project could be created in eventually creating the given directory: a missing directory
	 * whose parent is an existing directory, or an empty folder.
	 */
	public static boolean canHoldNewProject(Path projectDir) {
		// The path is made absolute so that a bare name such as "demo" still has a parent to
		// check, since its relative getParent is null.
		Path directory = projectDir.toAbsolutePath();
		if (Files.exists(directory)) {
			// An existing path qualifies only as a directory with no entries; an existing regular
			// file gives false.
			return isEmptyFolder(directory);
		}
		Path parent = directory.getParent();
		return parent != null && Files.isDirectory(parent);
	}

	private static boolean isEmptyFolder(Path directory) {
		if (!Files.isDirectory(directory)) {
			return false;
		}
		try (var entries = Files.list(directory)) {
			// findAny stops at the first entry, so large folders are not listed in full.
			return entries.findAny().isEmpty();
		} catch (IOException unreadable) {
			// A folder that cannot be listed is treated as not empty.
			return false;
		}
	}

	/**
	 * Creates the project directory (when missing) and its project file, leaving any existing project file
	 * untouched. Unlike {@link #overwrite}, no file monitor is armed.
	 */
	public static void initializeProject(Path projectDir, Project project) throws RepositoryException {
		Path projectFile = projectDir.resolve("project.yml");
		try {
			Files.createDirectories(projectDir);
			if (!Files.exists(projectFile)) {
				Files.createFile(projectFile);
			}
			// An existing non-empty project file is kept as is. Only a newly created or previously
			// empty file receives the serialized project.
			if (Files.size(projectFile) == 0) {
				String yaml = Yaml.toYaml(project);
				Files.writeString(projectFile, yaml);
				FileSystemCache.remove(projectFile);
			}
		} catch (IOException io) {
			throw new RepositoryException(projectFile, "Could not create project file", io);
		}
	}

	public static void writeAgentsFile(Path projectDir) throws RepositoryException {
		Path agentsFile = projectDir.resolve("AGENTS.md");
		// The template is read from the classpath root. getResourceAsStream returns null when the
		// resource is absent, which is turned into an IOException so it is wrapped like any other
		// failure.
		try (InputStream template = ProjectRepository.class.getResourceAsStream("/AGENTS.md")) {
			if (template == null) {
				throw new IOException("AGENTS.md is not packaged");
			}
			// An existing AGENTS.md in the project is replaced.
			Files.copy(template, agentsFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException io) {
			throw new RepositoryException(agentsFile, "Could not create agents file", io);
		}
	}

	public static void copyProjectDirectory(Path fromProjectDirectory, Path toProjectDirectory) throws RepositoryException {
		try {
			if (!Files.isDirectory(fromProjectDirectory)) {
				throw new RepositoryException(toProjectDirectory, "Project to clone does not exist");
			}
			if (Files.exists(toProjectDirectory)) {
				throw new RepositoryException(toProjectDirectory, "Project folder already exists");
			}
			// The source is parsed before the target folder is created, so an unreadable source
			// leaves no target folder behind.
			var project = ProjectRepository.get(fromProjectDirectory.resolve("project.yml"));
			Files.createDirectory(toProjectDirectory);

			// Dashes and underscores become spaces and the first letter is capitalised, e.g.
			// "my-test_suite" becomes "My test suite".
			String rename = toProjectDirectory.getFileName().toString().replaceAll("-", " ").replaceAll("_", " ");
			rename = Character.toUpperCase(rename.charAt(0)) + rename.substring(1);
			project.setName(rename);
			String yaml = Yaml.toYaml(project);
			Files.writeString(toProjectDirectory.resolve("project.yml"), yaml);

			// copy the rest of the project; the project file was already written above
			Utils.copyDirectory(
					fromProjectDirectory,
					toProjectDirectory,
					(path) -> "project.yml".equals(path.getFileName().toString()));
		} catch (RepositoryException e) {
			throw e;
		} catch (IOException io) {
			throw new RepositoryException(toProjectDirectory, "Could create step file", io);
		}
	}

	/**
	 * The whole project directory is handed to Trash.keep, and the returned kept location is what
	 * restoreProject later needs. The finally block clears cached entries for the directory
	 * whether or not the move succeeded.
	 */
	public static Path trashProject(Path projectPath) throws RepositoryException {
		try {
			return Trash.keep(projectPath.getParent());
		} catch (IOException io) {
			throw new RepositoryException(projectPath, "Could not delete project", io);
		} finally {
			FileSystemCache.remove(projectPath.getParent());
		}
	}

	public static void restoreProject(Path projectPath, Path kept) throws RepositoryException {
		try {
			Trash.restore(kept, projectPath.getParent());
		} catch (IOException io) {
			// The I/O message itself becomes the error text shown to callers.
			throw new RepositoryException(projectPath, io.getMessage(), io);
		}
	}

}
