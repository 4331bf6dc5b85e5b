/*
 * Helpers for project migration: they list the test case or step folders directly inside a folder,
 * and read or write a YAML file as a map. Each listing closes its directory stream before
 * returning an unmodifiable list.
 */
package com.almenia.sopa.migrations;

import com.almenia.sopa.data.FileNames;
import com.almenia.sopa.data.yaml.Yaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class MigrateUtils {

	public static List<Path> testCaseFolders(final Path projectFolder) throws IOException {
		try (Stream<Path> stream = Files.list(projectFolder)) {
			// Only immediate children are examined, and a child must be a directory with a test
			// case folder name.
			return stream.filter(path -> Files.isDirectory(path) && FileNames.hasTestCaseFolderName(path)).toList();
		}
	}

	public static List<Path> stepFolders(final Path testCaseFolder) throws IOException {
		try (Stream<Path> stream = Files.list(testCaseFolder)) {
			return stream.filter(FileNames::isStepFolder).toList();
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> readYaml(final Path ymlPath) throws IOException {
		return Yaml.toMap(Files.readString(ymlPath));
	}

	public static void writeYaml(final Path ymlPath, final String comment, final Map<String, Object> yml)
			throws IOException {
		Files.writeString(ymlPath, Yaml.toYaml(comment, yml));
	}
}
