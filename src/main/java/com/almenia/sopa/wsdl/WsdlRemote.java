package com.almenia.sopa.wsdl;

import com.almenia.sopa.soap.MalformedEndpointException;
import com.almenia.sopa.soap.SoapCall;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads a service's WSDL, with every schema it imports.
 *
 * A SOAP service may reference its schemas by relative location, so they are resolved against the document that
 * references them and downloaded too. <pre>{@code
 * Download wsdl = WsdlRemote.download(endpoint, timeoutSeconds);
 * }</pre>
 */
public class WsdlRemote {
  private static final Logger log = Logger.getLogger(WsdlRemote.class.getName());
  private static final int IMPORT_TIMEOUT_SECONDS = 1;

  /**
   * A downloaded wsdl with every schema it imports.
   *
   * <p>Imports not able to be downloaded are not failures: they are listed in {@code failedImports}.</p>
   */
  public record Download(String wsdl, List<String> imports, List<String> failedImports) {
  }

  /**
   * Downloads the wsdl of {@code endpoint} and every schema it imports.
   *
   * @throws IOException                   the endpoint is invalid, the wsdl cannot be downloaded or is not a wsdl
   * @throws InterruptedException          asked to stop, in the middle of a download
   */
  public static Download download(String endpoint, int timeoutSeconds)
      throws IOException, InterruptedException {
    requireValidEndpoint(endpoint);
    var url = wsdlUrl(endpoint);
    var wsdl = fetch(url, timeoutSeconds);
    if (!WsdlValidations.isWsdl(wsdl)) {
      throw new IOException("%s no devuelve un WSDL.".formatted(url));
    }
    var imports = new ArrayList<String>();
    var failed = new ArrayList<String>();
    // Seeding the set with the wsdl's own url stops a schema that imports the wsdl back from
    // downloading it again, and lets mutually importing schemas end instead of recursing forever.
    fetchImportsRecursively(url, wsdl, new HashSet<>(Set.of(url)), imports, failed);
    return new Download(wsdl, imports, failed);
  }

  private static void requireValidEndpoint(String endpoint) throws IOException {
    try {
      SoapCall.validateEndpoint(endpoint);
    } catch (MalformedEndpointException malformed) {
      throw new IOException("Endpoint no válido: %s".formatted(malformed.getMessage()), malformed);
    }
  }

  /** Downloads the schemas {@code document} imports and, from them, the ones they import, and so on. */
  private static void fetchImportsRecursively(String documentUrl, String document, Set<String> seen,
                                              List<String> imports, List<String> failed)
      throws InterruptedException {
    for (var location : schemaLocations(document)) {
      String url;
      try {
        // Relative locations resolve against the document that names them, not the wsdl, so a
        // nested schema's "../common.xsd" resolves from that schema's own folder.
        url = URI.create(documentUrl).resolve(location.strip()).toString();
        SoapCall.validateEndpoint(url);
      } catch (IllegalArgumentException | MalformedEndpointException notFetchable) {
        log.warning("Cannot fetch import %s of %s.".formatted(location, documentUrl));
        failed.add(location);
        continue;
      }
      // Only resolved urls are deduplicated, so two spellings of the same location are downloaded
      // once; a location that cannot be resolved is listed as failed each time it appears.
      if (!seen.add(url)) {
        continue;
      }
      try {
        // Imports use a fixed one second timeout whatever the caller asked for, so many imports
        // cannot multiply the caller's wait.
        var schema = fetch(url, IMPORT_TIMEOUT_SECONDS);
        if (!WsdlValidations.isSchema(schema)) {
          throw new IOException("%s no devuelve un esquema.".formatted(url));
        }
        imports.add(schema);
        fetchImportsRecursively(url, schema, seen, imports, failed);
      } catch (IOException cannotFetch) {
        log.warning("Cannot fetch import %s: %s".formatted(url, cannotFetch));
        // A failed import keeps its resolved url, while an unresolvable one keeps its location as
        // written.
        failed.add(url);
      }
    }
  }

  /**
   * The locations of every `import` and `include` of {@code document}.
   */
  private static List<String> schemaLocations(String document) {
    var locations = new ArrayList<String>();
    // The document was already checked as a wsdl or a schema before this, so the root is expected
    // to be present.
    var root = WsdlValidations.rootOrNull(document);
    for (var name : List.of("import", "include")) {
      NodeList references = root.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", name);
      for (var i = 0; i < references.getLength(); i++) {
        var location = ((Element) references.item(i)).getAttribute("schemaLocation");
        if (!location.isBlank()) {
          locations.add(location);
        }
      }
    }
    return locations;
  }

  /**
   * Downloads {@code url}, following redirections.
   */
  private static String fetch(String url, int timeoutSeconds)
      throws IOException, InterruptedException {
    log.info("Downloading %s.".formatted(url));
    var timeout = Duration.ofSeconds(timeoutSeconds);
    try (var client = HttpClient.newBuilder().connectTimeout(timeout)
        .followRedirects(HttpClient.Redirect.NORMAL).build()) {
      var request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(timeout).GET().build();
      var response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        throw new IOException("%s respondió con estado %d.".formatted(url, response.statusCode()));
      }
      return response.body();
    }
  }

  /**
   * Adds `?wsdl` to an endpoint without it.
   */
  private static String wsdlUrl(String endpoint) {
    var url = endpoint.strip();
    // The match ignores case, so "?WSDL" is kept as it stands rather than getting a second suffix.
    if (url.toLowerCase().endsWith("?wsdl")) {
      return url;
    }
    // An endpoint that already has a query keeps it and gets "&wsdl", for example "svc?v=2"
    // becomes "svc?v=2&wsdl".
    return url + (url.contains("?") ? "&wsdl" : "?wsdl");
  }
}
