package com.almenia.sopa;

import com.almenia.sopa.ui.lib.Packing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class Utils {
  /**
   * Group 1 is the lazy base, group 2 the digits after the last dash, group 3 the final extension;
   * "Auth-20.yml" gives "Auth", "20", ".yml", while "view-auth" keeps the dash in the base.
   */
  private static final Pattern NUMBER_PATTERN = Pattern.compile("^(.*?)(?:-(\\d+))?(\\.[^.]+)?$");

  /// Orders steps by the index of their parent directory, then by path
  public static final Comparator<Path> STEP_ORDER = Comparator.<Path>comparingInt(step ->
      extractNumber(step.getParent())).thenComparing(Path::toString);

  /// Resolves name for file at `target` path.
  ///
  /// References `$fileName-$index$ext`
  ///
  /// If `$fileName` exists, it increments `index` by 1 and repeats the process until it finds a name
  /// that does not exist. If `target` does not exist, it is returned as is.
  ///
  /// `$fileName` can be a directory
  ///
  /// Examples (when the original name is taken):
  ///   - `Auth.yml`            -> `Auth-1.yml`
  ///   - `Auth-20.yml`         -> `Auth-21.yml`
  ///   - `Auth-19`             -> `Auth-20`
  ///   - `Auth-2.bro`          -> `Auth-3.bro`
  ///   - `my file (copy).bru`  -> `my file (copy)-1.bru`
  ///   - `doc.calc.old.yml`    -> `doc.calc.old-1.yml`
  ///   - `view-auth`           -> `view-auth-1`
  public static Path renameIndexed(Path target) {
    String fileName = target.getFileName().toString();
    Matcher matcher = NUMBER_PATTERN.matcher(fileName);

    String baseName = fileName;
    int index = 0;
    String extension = "";

    if (matcher.matches()) {
      // The pattern always matches, since every group can be empty, so the fallbacks above only
      // guard against a null group.
      baseName = matcher.group(1) != null ? matcher.group(1) : "";
      index = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
      extension = matcher.group(3) != null ? matcher.group(3) : "";
    }

    Path destination = target;
    // The loop keeps counting from the parsed index, so a taken "Auth-20.yml" yields
    // "Auth-21.yml", never "Auth-1.yml".
    while (Files.exists(destination)) {
      index++;
      // target.getParent() is null for a bare file name, so callers must pass a path with a
      // parent.
      destination = target.getParent().resolve(baseName + "-" + index + extension);
    }

    return destination;
  }

  /// Returns the base file or directory name without any ending -$number (if any).
  ///
  /// # Examples
  /// - "Test-1" → "Test"
  /// - "Test" → "Test"
  /// - "data-2023" → "data"
  /// - "report" → "report"
  public static String baseNameOf(Path target) {
    String fileName = target.getFileName().toString();
    Matcher matcher = NUMBER_PATTERN.matcher(fileName);

    // If the regex matched and the first capture group (base name) is not null or empty,
    // return the base name from the regex.
    if (matcher.matches() && matcher.group(1) != null && !matcher.group(1).isEmpty())
      return matcher.group(1);

    // Otherwise, if there's no semantic match, just return the filename.
    return fileName;
  }

  /// Returns the highest index among paths under `dir` named `baseName` or starting with `baseName`
  /// suffixed by a dash (non-recursive walk).
  public static int highestIndexOf(Path dir, String baseName) throws IOException {
    int maxIndex = 0;
    try (Stream<Path> paths = Files.list(dir)) {
      for (var step: paths.toList()) {
        String name = step.getFileName().toString();

        // The dash check keeps "Auth" from matching "Authority"; a bare baseName counts as index 1
        // through extractNumber.
        if (name.equals(baseName) || name.startsWith(baseName + "-"))
          maxIndex = Math.max(maxIndex, Utils.extractNumber(step));

      }
    }
    return maxIndex;
  }

  /// Sets index of file at `target` to `index` and returns the resulting sibling path.
  ///
  /// # Examples
  /// - "image.png" with index 2   → "image-2.png"
  /// - "report-3" with index 4     → "report-4"
  /// - "data-5.txt" with index 3   → "data-3.txt"
  /// - "archive.tar.gz" with index 6 → "archive.tar-6.gz"
  /// - "backup" with index 1      → "backup-1"
  public static Path renameIndexed(Path target, int index) {
    String fileName = target.getFileName().toString();
    Matcher matcher = NUMBER_PATTERN.matcher(fileName);

    String baseName = fileName;
    String extension = "";

    if (matcher.matches()) {
      baseName = matcher.group(1) != null ? matcher.group(1) : "";
      extension = matcher.group(3) != null ? matcher.group(3) : "";
    }

    // The old index is dropped and replaced, so "data-5.txt" with index 3 becomes "data-3.txt"; no
    // existence check is made.
    return target.getParent().resolve(baseName + "-" + index + extension);
  }

  ///
  /// Extracts index out of file name.
  ///
  /// It follows the format `$prefix-$number`, where prefix denotes the semantic meaning of the file.
  /// If the `$number` component is not present then it's assumed to be 1.
  ///
  /// ### Examples
  /// - `Auth.yml`           -> `1`
  /// - `Auth-20.yml`        -> `20`
  /// - `Auth-19`            -> `19`
  /// - `Auth-2.bro`         -> `2`
  /// - `my file (copy).bru` -> `1`
  /// - `doc.calc.old.yml`   -> `1`
  public static int extractNumber(Path path) {
    Matcher matcher = NUMBER_PATTERN.matcher(path.getFileName().toString());

    if (matcher.matches() && matcher.group(2) != null) {
      // A digit run too long for int makes parseInt throw NumberFormatException.
      return Integer.parseInt(matcher.group(2));
    }
    return 1;
  }

  /// Recursively copies directory located at `source` to `destination`. Uses
  /// [StandardCopyOption#REPLACE_EXISTING].
  ///
  /// Failures while copying a single entry are rethrown as [RuntimeException].
  ///
  /// @throws IOException when I/O error occurs while walking `source`.
  public static void copyDirectory(Path source, Path destination) throws IOException {
    copyDirectory(source, destination, it -> false);
  }

  /// See [#copyDirectory(Path, Path)], allows you to conditionally skip copying some paths.
  ///
  /// @param ignore if path ignore returns true the `path` is skipped
  /// @see #copyDirectory(Path, Path)
  public static void copyDirectory(Path source, Path destination, Predicate<Path> ignore) throws IOException {
    // Files.walk visits a directory before its entries, which is why createDirectories runs before
    // any file inside it is copied.
    final Set<Path> skipped = new HashSet<>();
    try (Stream<Path> walk = Files.walk(source)) {
      walk.forEach(path -> {
        // Skipping a directory also skips everything below it, as each child of a skipped path is
        // skipped in turn.
        if (skipped.contains(path.getParent()) || ignore.test(path)) {
          skipped.add(path);
          return;
        }

        final Path target = destination.resolve(source.relativize(path));

        try {
          if (Files.isDirectory(path)) {
            Files.createDirectories(target);
          } else {
            Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
          }
        } catch (IOException e) {
          // Lambdas in forEach cannot throw checked exceptions, so the IOException is wrapped and
          // ends the walk at the first failure.
          throw new RuntimeException("Failed to copy " + path, e);
        }
      });
    }
  }

  /// Shows an error alert on the UI thread. See [#alert(Alert.AlertType, String, String, String)].
  ///
  /// @see #alert(Alert.AlertType, String, String, String)
  public static void alert(String title, String header, String content) {
    alert(Alert.AlertType.ERROR, title, header, content);
  }

  /// Shows an `alert` of the given type on the UI thread, packed through [Packing#pack].
  public static void alert(Alert.AlertType alert, String title, String header, String content) {
    // runLater lets callers on any thread raise an alert; the dialog is shown without blocking.
    Platform.runLater(() -> {
      Alert dialog = Packing.pack(new Alert(alert));
      dialog.setTitle(title);
      dialog.setHeaderText(header);
      dialog.setContentText(content);

      dialog.show();
    });
  }
}
