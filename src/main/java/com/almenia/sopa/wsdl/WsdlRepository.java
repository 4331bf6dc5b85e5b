package com.almenia.sopa.wsdl;

import com.almenia.sopa.data.RepositoryException;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores downloaded wsdls on disk.
 *
 * Each endpoint has a folder of its own, next to the project (`../wsdl/{encoded endpoint}/`), with three kinds of
 * files: the wsdl itself (`service.wsdl`), the schemas it imports (`import-1.xsd`, `import-2.xsd`...) and the
 * `endpoint.txt` that identifies it. <pre>{@code
 * WsdlRepository.update(projectPath, endpoint, wsdl);
 * Download wsdl = WsdlRepository.get(projectPath, endpoint);
 * }</pre>
 */
public class WsdlRepository {
  private static final Logger log = Logger.getLogger(WsdlRepository.class.getName());
  private static final String WSDL_FILE = "service.wsdl";
  private static final String ENDPOINT_FILE = "endpoint.txt";
  static final int MAX_FOLDER_NAME = 50;

  /**
   * Stores {@code wsdl} and the schemas it imports, as the wsdl of {@code endpoint}.
   */
  public static void update(Path projectPath, String endpoint,
                            WsdlRemote.Download download) throws RepositoryException {
    var folder = folderOf(projectPath, endpoint);
    try {
      Files.createDirectories(folder);
      // Deleting the imports of a previous version keeps no stale schema among the ones of this wsdl.
      deleteImportsIn(folder);
      // endpoint.txt is written before the wsdl, so any folder that endpoints() lists as having a
      // wsdl also names its endpoint.
      Files.writeString(folder.resolve(ENDPOINT_FILE), endpoint.strip());
      Files.writeString(folder.resolve(WSDL_FILE), download.wsdl());
      var index = 1;
      for (var schema : download.imports()) {
        Files.writeString(folder.resolve("import-%d.xsd".formatted(index++)), schema);
      }
    } catch (IOException io) {
      throw new RepositoryException(folder, "Cannot write wsdl", io);
    }
  }

  /**
   * Returns the wsdl of {@code endpoint}, with the imports stored with it.
   *
   * @throws RepositoryException the wsdl or one of its imports cannot be read
   */
  public static WsdlRemote.Download get(Path projectPath, String endpoint) throws RepositoryException {
    var wsdlFile = wsdlFileOf(projectPath, endpoint);
    try {
      var imports = new ArrayList<String>();
      for (var file : importsOf(projectPath, endpoint)) {
        imports.add(Files.readString(file));
      }
      // Failed imports are not stored, so a wsdl read back always reports none.
      return new WsdlRemote.Download(Files.readString(wsdlFile), imports, List.of());
    } catch (IOException io) {
      throw new RepositoryException(wsdlFile, "Cannot read wsdl", io);
    }
  }

  /**
   * Is there a stored wsdl for {@code endpoint}?
   */
  public static boolean exists(Path projectPath, String endpoint) {
    if (endpoint == null || endpoint.isBlank()) {
      return false;
    }
    return Files.isRegularFile(wsdlFileOf(projectPath, endpoint));
  }

  /**
   * The endpoints there is a stored wsdl for, alphabetically.
   *
   * It will be {@code List.of()} if there is no wsdl cache at all.
   *
   * @throws RepositoryException the wsdl folder cannot be listed
   */
  public static List<String> endpoints(Path projectPath) throws RepositoryException {
    var folder = rootOf(projectPath);
    // Sorting ignores case, and a TreeSet also merges endpoints that differ only in case into one
    // entry.
    var endpoints = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    // A missing cache is an empty list rather than an error.
    if (!Files.isDirectory(folder)) {
      return List.of();
    }
    try {
      for (var endpointFolder : endpointFolders(folder)) {
        if (Files.isRegularFile(endpointFolder.resolve(WSDL_FILE))) {
          endpoints.add(endpointOf(endpointFolder));
        }
      }
    } catch (IOException io) {
      throw new RepositoryException(folder, "Cannot list wsdl", io);
    }
    return List.copyOf(endpoints);
  }

  /**
   * Adds the last modification time and length of each of the wsdl files of {@code endpoint}, so a change in the
   * wsdl or in any of its imports changes the stamp.
   */
  static long filesStampOf(Path projectPath, String endpoint) throws IOException {
    var stamp = stampOf(wsdlFileOf(projectPath, endpoint));
    for (var file : importsOf(projectPath, endpoint)) {
      // The stamp is a sum, so it can only show that something changed, and two different changes
      // could cancel out.
      stamp += stampOf(file);
    }
    return stamp;
  }

  private static long stampOf(Path file) {
    // A missing file gives 0 for both time and length, so deleting an import changes the stamp
    // too.
    return file.toFile().lastModified() + file.toFile().length();
  }

  private static Path wsdlFileOf(Path projectPath, String endpoint) {
    return folderOf(projectPath, endpoint).resolve(WSDL_FILE);
  }

  private static List<Path> importsOf(Path projectPath, String endpoint) throws IOException {
    var folder = folderOf(projectPath, endpoint);
    return Files.isDirectory(folder) ? importsIn(folder) : List.of();
  }

  private static void deleteImportsIn(Path folder) throws IOException {
    for (var stale : importsIn(folder)) {
      Files.delete(stale);
    }
  }

  private static List<Path> importsIn(Path folder) throws IOException {
    var imports = new ArrayList<Path>();
    try (var stream = Files.newDirectoryStream(folder, "import-*.xsd")) {
      stream.forEach(imports::add);
    }
    return imports;
  }

  /**
   * The folder the wsdl of {@code endpoint} is (or will be) stored in.
   */
  static Path folderOf(Path projectPath, String endpoint) {
    var root = rootOf(projectPath);
    var stripped = endpoint.strip();
    try {
      for (var folder : endpointFolders(root)) {
        // Folders are matched by the endpoint stored in them rather than by their name, because a
        // truncated or suffixed name cannot be turned back into its endpoint.
        if (endpointOf(folder).equals(stripped)) {
          return folder;
        }
      }
    } catch (IOException unreadable) {
      // An unreadable root falls through to picking a free folder, so a wsdl may end up stored
      // twice under different names.
      log.log(Level.WARNING, "Cannot look for the wsdl of %s.".formatted(stripped), unreadable);
    }
    // Reaching here means no folder holds this endpoint, so the name is only a new folder's and
    // must not clash with an existing one.
    return freeFolder(root, folderName(stripped));
  }

  /**
   * The folder named {@code name} in {@code root} if it is free, or {@code name-2}, {@code name-3}... if it is not.
   */
  private static Path freeFolder(Path root, String name) {
    var folder = root.resolve(name);
    var index = 2;
    while (Files.exists(folder)) {
      var suffix = "-%d".formatted(index);
      // The numeric suffix replaces leading characters, not trailing ones, so the name stays
      // within MAX_FOLDER_NAME: with "-12" the kept part is the last 47 characters.
      folder = root.resolve(lastCharacters(name, MAX_FOLDER_NAME - suffix.length()) + suffix);
      index++;
    }
    return folder;
  }

  /**
   * The folder name of an endpoint.
   */
  static String folderName(String endpoint) {
    // The last characters are kept because endpoints sharing a host usually differ at the end of
    // their path.
    var name = lastCharacters(encode(endpoint), MAX_FOLDER_NAME);
    // Leading dots are dropped so the name is never "." or "..", nor a hidden folder; a name made
    // only of dots becomes "endpoint".
    while (name.startsWith(".")) {
      name = name.substring(1);
    }
    return name.isEmpty() ? "endpoint" : name;
  }

  /**
   * The last characters of {@code text}.
   */
  private static String lastCharacters(String text, int count) {
    return text.length() <= count ? text : text.substring(text.length() - count);
  }

  /**
   * Reads the endpoint of a wsdl folder, from its `endpoint.txt`. Decodes the folder name as a fallback.
   */
  private static String endpointOf(Path folder) throws IOException {
    var file = folder.resolve(ENDPOINT_FILE);
    // Folders written without endpoint.txt fall back to their name, which is only right while it
    // was neither truncated nor given a suffix.
    if (!Files.isRegularFile(file)) {
      return decode(folder.getFileName().toString());
    }
    return Files.readString(file).strip();
  }

  /**
   * The folders of {@code root}, one per endpoint.
   */
  private static List<Path> endpointFolders(Path root) throws IOException {
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    var folders = new ArrayList<Path>();
    try (var stream = Files.newDirectoryStream(root, Files::isDirectory)) {
      stream.forEach(folders::add);
    }
    return folders;
  }

  /**
   * The `wsdl` folder next to the project.
   */
  private static Path rootOf(Path projectPath) {
    // The folder sits beside the project, not inside it, so it is shared by every project in the
    // same parent folder.
    return projectPath.resolveSibling("wsdl");
  }

  /**
   * The opposite of {@link #decode}: issues a good folder name from an endpoint, turning `*` into `%2A` instead of
   * leaving it as the `URLEncoder` does by default.
   */
  static String encode(String endpoint) {
    // "*" is encoded because the encoder leaves it as is, and it is not allowed in folder names on
    // some file systems.
    return URLEncoder.encode(endpoint, StandardCharsets.UTF_8).replace("*", "%2A");
  }

  /**
   * Recovers the endpoint of a folder that has no `endpoint.txt` from its name.
   */
  static String decode(String folderName) {
    return URLDecoder.decode(folderName, StandardCharsets.UTF_8);
  }

}
