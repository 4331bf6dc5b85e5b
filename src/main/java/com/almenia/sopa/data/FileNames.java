/*
 * Static predicates that sort project paths by file or folder name, used to choose which event a
 * file change becomes. Most look only at the last name element, so they also work for paths that
 * no longer exist. isStepFolder, and through it isStepResponse, also ask the file system whether
 * the folder is a directory.
 */
package com.almenia.sopa.data;

import java.nio.file.Files;
import java.nio.file.Path;

public class FileNames {

    public static boolean isProjectFile(Path projectFile) {
        return "project.yml".equals(projectFile.getFileName().toString());
    }

    public static boolean hasTestCaseFolderName(Path testCaseFolder) {
        return testCaseFolder.getFileName().toString().startsWith("testcase-");
    }

    public static boolean isTestCaseFile(Path testCaseFile) {
        return "testcase.yml".equals(testCaseFile.getFileName().toString());
    }

    public static boolean isStepFolder(Path stepFolder) {
        return Files.isDirectory(stepFolder) && stepFolder.getFileName().toString().startsWith("step-");
    }

    public static boolean isStepResponse(Path responseLog) {
        final var filename = responseLog.getFileName().toString();
        // For example, testcase-1/step-2/response-3.yml matches only while step-2 exists as a
        // directory.
        return isStepFolder(responseLog.getParent()) && filename.startsWith("response-") && filename.endsWith(".yml");
    }

    public static boolean isPropertiesFile(Path propertiesFile) {
        final var filename = propertiesFile.getFileName().toString();
        return "project.properties".equals(filename) || "testcase.properties".equals(filename);
    }

    public static boolean isStepFile(Path stepFile) {
        return "step.yml".equals(stepFile.getFileName().toString());
    }

}
