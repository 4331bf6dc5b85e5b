/*
 * Keeps a step's call logs as YAML files named `response-<timestamp>.yml` in the folder that holds
 * the step file. Reads go through `FileSystemCache`, and every write or delete drops the cache
 * entry for that path. `write` stores a log, prunes the oldest files beyond the configured limit,
 * then notifies `ProjectMonitors`. `getLatest` and `deleteOverLimit` order files by the timestamp
 * parsed back out of the file name.
 */
package com.almenia.sopa.calllog;

import com.almenia.sopa.data.DoesNotExistException;
import com.almenia.sopa.data.EmptyException;
import com.almenia.sopa.data.FileSystemCache;
import com.almenia.sopa.data.ProjectMonitors;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.CallLog;
import com.almenia.sopa.data.yaml.Config;
import com.almenia.sopa.data.yaml.Yaml;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallLogRepository {
  /**
   * Five fraction digits, so two logs whose times agree down to those digits get the same file
   * name, and the later write replaces the earlier.
   */
  public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSS");
  private static final Logger log = Logger.getLogger(CallLogRepository.class.getName());

  private static final String prefix = "response-";
  private static final String suffix = ".yml";
  private static final String glob = prefix + "*" + suffix;

  /**
   * Names whose timestamp cannot be parsed give null and sort after all dated files.
   */
  private static final Comparator<Path> NEWEST_FIRST = Comparator.comparing(
          CallLogRepository::timestampOf,
          Comparator.nullsLast(Comparator.reverseOrder())
  );

  /// Returns all call logs for step at `stepPath`
  ///
  /// Call logs that cannot be read are logged and skipped; the ones read properly are returned.
  public static Map<Path, CallLog> getAll(Path stepPath) throws RepositoryException {
    // Only `getAll` checks the step file itself; the other methods only look at its folder.
    if (!Files.isReadable(stepPath))
      throw new DoesNotExistException(stepPath, "Unreadable");

    Path stepFolderPath = stepPath.getParent();

    final HashMap<Path, CallLog> responses = new HashMap<>();

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(stepFolderPath, glob)) {
      for (Path responsePath : stream) {
        try {
          CallLog response = get(responsePath);
          responses.put(responsePath, response);
        } catch (RepositoryException logAndContinue) {
          // A single bad log is logged and skipped, so one corrupt file does not hide the others.
          log.log(Level.WARNING, "Cannot read response log at %s".formatted(stepFolderPath), logAndContinue);
        }
      }
    } catch (IOException raise) {
      throw new RepositoryException(stepPath, "IO error", raise);
    }

    return responses;
  }

  /// Returns latest readable response log of step at `stepPath` or null if none.
  ///
  /// Sorted by `{yyyy}-{MM}-{dd}T{HH}:{mm}:{ss}.{SSSSS}`
  public static CallLog getLatest(Path stepPath) throws RepositoryException {
    Path stepFolderPath = stepPath.getParent();

    List<Path> responses = new ArrayList<>();

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(stepFolderPath, glob)) {
      // Directories that happen to match the glob are dropped before sorting.
      for (Path responsePath : stream)
        if (Files.isRegularFile(responsePath))
          responses.add(responsePath);

    } catch (IOException raise) {
      throw new RepositoryException(stepPath, "IO error", raise);
    }

    responses.sort(NEWEST_FIRST);

    // Returns the first log that reads cleanly in newest-first order, so an older log is returned
    // when newer ones are unreadable.
    for (Path responsePath : responses) {
      try {
        return get(responsePath);
      } catch (RepositoryException logAndContinue) {
        log.log(Level.WARNING, "Cannot read response log at %s".formatted(responsePath), logAndContinue);
      }
    }

    return null;
  }

  /// Returns the [CallLog] at `responsePath`.
  ///
  /// It fails if it is empty or invalid structure.
  public static CallLog get(Path responsePath) throws RepositoryException {
    if (!Files.isRegularFile(responsePath))
      throw new DoesNotExistException(responsePath, "Unreadable");

    String response;
    try {
      response = FileSystemCache.read(responsePath);
    } catch (IOException raise) {
      throw new RepositoryException(responsePath, "IO error", raise);
    }

    // Whitespace-only content counts as empty.
    if (response.isBlank())
      throw new EmptyException(responsePath, "Response file is empty");


    CallLog obj = Yaml.toResponse(response);
    // A null result from `Yaml.toResponse` means the text parsed but is not a call log.
    if (obj == null)
      throw new RepositoryException(responsePath, "Not a response");

    return obj;
  }

  /// Saves `callLog` into step's call logs directory, deleting older overflow call logs if [Config] limit is reached.
  ///
  /// New call logs are named after [CallLog#getTime()]
  ///
  /// Triggers [ProjectMonitors] for the project containing the step.
  public static void write(Path stepPath, CallLog callLog) throws RepositoryException {
    String title = prefix + callLog.getTime().format(formatter) + suffix;
    Path responsePath = stepPath.getParent().resolve(title);

    try {
      // Any existing file with the same timestamp name is replaced.
      Files.deleteIfExists(responsePath);
    } catch (IOException io) {
      throw new RepositoryException(responsePath, "Cannot delete file for overwriting", io);
    }

    final String yaml = Yaml.toYaml(callLog);

    try {
      Files.writeString(responsePath, yaml);
      // Drops the cached copy so the next `get` reads the new content.
      FileSystemCache.remove(responsePath);
    } catch (IOException io) {
      throw new RepositoryException(responsePath, "Cannot write response history", io);
    }

    // Pruning runs after the write, so the new log counts toward the limit; pruning failures are
    // only logged.
    deleteOverLimit(stepPath);

    // The path three levels above the step file is passed as the project to notify.
    ProjectMonitors.trigger(stepPath.getParent().getParent().getParent());
  }

  /// Checks [Config#getResponseHistory()] and makes sure there aren't more than that number of call logs.
  ///
  /// Newer are kept
  private static void deleteOverLimit(Path stepPath) {
    // A missing or non-positive limit turns pruning off entirely.
    Integer limit = Config.get().getResponseHistory();
    if (limit == null || limit < 1) {
      log.warning("Ignoring non-positive response history limit: %s".formatted(limit));
      return;
    }

    Path stepFolderPath = stepPath.getParent();

    try (DirectoryStream<Path> responsePaths = Files.newDirectoryStream(stepFolderPath, glob)) {
      List<Path> responses = new LinkedList<>();

      for (Path responsePath : responsePaths)
        if (Files.isRegularFile(responsePath))
          responses.add(responsePath);

      responses.sort(NEWEST_FIRST);

      // Example: with a limit of 3 and 5 files, indexes 3 and 4 are deleted, which are the two
      // oldest. Files whose names do not parse sort last, so they are deleted first.
      for (int i = limit; i < responses.size(); i++) {
        Files.deleteIfExists(responses.get(i));
        FileSystemCache.remove(responses.get(i));
      }
    } catch (IOException io) {
      log.log(Level.WARNING, "Cannot delete files over limit of %s".formatted(limit), io);
    }
  }


  private static LocalDateTime timestampOf(Path responsePath) {
    String filename = responsePath.getFileName().toString();

    // Names that lack the `response-` prefix or `.yml` suffix have no timestamp.
    if (!filename.startsWith(prefix) || !filename.endsWith(suffix)) {
      return null;
    }

    try {
      String timestamp = filename.substring(prefix.length(), filename.length() - suffix.length());

      // The ISO local date-time parse accepts the five-digit fraction that `formatter` writes, so
      // names created by `write` round-trip.
      return LocalDateTime.parse(timestamp);
    } catch (DateTimeParseException notTimestamped) {
      return null;
    }
  }

  /// Deletes call log at `responsePath`
  public static void delete(Path responsePath) throws RepositoryException {
    try {
      // A file that is already gone is not an error, and its cache entry is still removed.
      Files.deleteIfExists(responsePath);
      FileSystemCache.remove(responsePath);
    } catch (IOException io) {
      throw new RepositoryException(responsePath, "Cannot delete response log.", io);
    }
  }
}
