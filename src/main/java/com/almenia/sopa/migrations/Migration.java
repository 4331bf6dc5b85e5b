/*
 * Upgrades a project's YAML files to the format in VERSION, one version step at a time, starting
 * from the version recorded in the project file. Afterwards migrate stores the new version, writes
 * the agents file and evicts the folder from FileSystemCache. IO and Jackson failures become a
 * RepositoryException naming the project file.
 */
package com.almenia.sopa.migrations;

import com.almenia.sopa.data.FileSystemCache;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.properties.PropertiesRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;

public class Migration {

	private static final Logger log = Logger.getLogger(Migration.class.getName());

	// Current version of the project yaml format.
	public static final int VERSION = 2;

	private Migration() {
	}

	public static void migrate(final Path projectPath) throws RepositoryException {
		try {
			// projectPath is the project YAML file itself; a file already at VERSION or later is
			// left untouched.
			var version = Migration.versionOf(MigrateUtils.readYaml(projectPath));
			if (version >= VERSION) {
				return;
			}

			var projectFolder = projectPath.getParent();
			log.info("Migrating project %s from version %d to %d.".formatted(projectPath, version, VERSION));
			// Each case must raise version, or the loop never ends. A version with no case, such
			// as 0, reaches default, and its IllegalStateException is not wrapped by the catch
			// below.
			while (version < VERSION) {
				switch (version) {
				case 1 -> {
					migration_1(projectFolder);
					version++;
				}
				default -> throw new IllegalStateException("No migration from version %d".formatted(version));
				}
			}

			// Reread after the steps, since migration_1 may have rewritten this file without its
			// properties entry.
			final Map<String, Object> project = MigrateUtils.readYaml(projectPath);
			project.put("version", String.valueOf(VERSION));
			MigrateUtils.writeYaml(projectPath, "# com.almenia.sopa.Project", project);

			ProjectRepository.writeAgentsFile(projectFolder);

			FileSystemCache.remove(projectFolder);

		} catch (IOException | JacksonException cannotMigrate) {
			throw new RepositoryException(projectPath, "Cannot migrate project", cannotMigrate);
		}
	}

	static int versionOf(final Map<String, Object> project) {
		var version = project.get("version");
		if (version == null) {
			return 1;
		}
		// Only the part before the first dot counts, so "2.1" gives 2; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(version).split("\\.")[0].strip());
	}

	static void migration_1(final Path projectFolder) throws IOException, RepositoryException {
		// @formatter:off
		var ymlPaths = new ArrayList<Path>();
		ymlPaths.add(projectFolder.resolve("project.yml"));
		for (var testCaseFolder : MigrateUtils.testCaseFolders(projectFolder)) {
			ymlPaths.add(testCaseFolder.resolve("testcase.yml"));
		}
		
		for (final Path ymlPath : ymlPaths) {
			if (!Files.exists(ymlPath)) {
				continue;
			}

			var yaml = MigrateUtils.readYaml(ymlPath);
			// remove drops the entry only in memory; the file is rewritten only when that entry
			// was a map.
			if (yaml.remove("properties") instanceof Map<?, ?> moved) {
				log.info("Moving testcase properties to .properties file %s".formatted(ymlPath));

				HashMap<String, String> properties = new HashMap<>();
				moved.forEach((key, value) -> {
					properties.put(String.valueOf(key), value == null ? "" : String.valueOf(value));
				});

				var location = PropertiesRepository.of(ymlPath);
				// putAll runs after the copy, so values already in the properties file win over
				// the moved YAML values.
				properties.putAll(PropertiesRepository.get(location));
				PropertiesRepository.store(location, properties);
				MigrateUtils.writeYaml(ymlPath,
						ymlPath.endsWith("project.yml") ? "# com.almenia.sopa.Project" : "# com.almenia.sopa.TestCase", yaml);
			}
		}
		// @formatter:on
	}
}
