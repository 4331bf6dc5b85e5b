package com.almenia.sopa.wsdl;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.soap.PropertyMissingException;
import com.almenia.sopa.soap.SoapCall;
import com.almenia.sopa.soap.SoapJob;
import com.almenia.sopa.soap.SoapVersion;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acciones sobre el WSDL de un endpoint (descarga, detección de la versión SOAP, generación de peticiones de ejemplo y obtención de las acciones disponibles).
 */
public class WsdlService {

	private static final Logger log = Logger.getLogger(WsdlService.class.getName());

	private static final String SOAP_11_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String SOAP_12_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";

	/**
	 * Acción disponible en el WSDL: nombre de la operación, `SOAPAction` asociada (puede ser vacía) y nombre del elemento de entrada. Devuelta por {@link #getActions(Path, String)}.
	 *
	 * @param name nombre de la operación
	 * @param soapAction `SOAPAction` asociada
	 * @param object nombre del elemento de entrada
	 */
	public record Action(String name, String soapAction, QName object) {
	}

	/**
	 * Descarga el WSDL y sus imports usando la URL (aplicadas las propiedades) del endpoint indicado y lo guarda en el proyecto.
	 *
	 * @param projectPath raíz del proyecto
	 * @param testCasePath caso de prueba cuyas propiedades se aplican a la URL
	 * @param endpoint nombre del endpoint
	 * @param timeoutSeconds timeout de la descarga en segundos
	 * @return `true` si se descargó y guardó, `false` si se mostró un error al usuario
	 */
	public static boolean download(Path projectPath, Path testCasePath, String endpoint, int timeoutSeconds) {
		String url;
		try {
			url = SoapCall.applyProperties(endpoint, PropertiesRepository.merged(projectPath, testCasePath));
		} catch (RepositoryException cannotRead) {
			log.log(Level.WARNING, "Cannot read properties for %s.".formatted(endpoint), cannotRead);
			Utils.alert("Fallo de fichero", "No se han podido leer las propiedades de:\n%s".formatted(endpoint), cannotRead.getMessage());
			return false;
		} catch (PropertyMissingException missing) {
			log.warning("Property %s missing for %s.".formatted(missing.getMissingKey(), endpoint));
			Utils.alert(Alert.AlertType.WARNING, "Endpoint incompleto", "No se puede descargar el WSDL de:\n%s".formatted(endpoint), "Falta la propiedad: %s".formatted(missing.getMissingKey()));
			return false;
		}
		// Properties are applied before downloading, so placeholders in the endpoint are resolved.
		// A missing property stops the download before any network access.
		return download(projectPath, endpoint, url, timeoutSeconds);
	}

	private static boolean download(Path projectPath, String endpoint, String url, int timeoutSeconds) {
		try {
			WsdlRemote.Download wsdl = WsdlRemote.download(url, timeoutSeconds);
			// A write failure has already been shown to the user, so this returns without also
			// warning about failed imports.
			if (!write(projectPath, endpoint, wsdl))
				return false;
			// Failed imports do not fail the download. The WSDL is saved, and the user is warned
			// with the list of imports that could not be fetched.
			if (!wsdl.failedImports().isEmpty())
				Utils.alert(Alert.AlertType.WARNING, "Descarga incompleta", "No se han podido descargar algunos esquemas importados del WSDL", String.join("\n", wsdl.failedImports()));
			return true;
		} catch (Exception cannotDownload) {
			log.log(Level.WARNING, "Cannot download wsdl of %s.".formatted(url), cannotDownload);
			// Some exceptions carry no message, so the alert falls back to toString to always show
			// something.
			Utils.alert("Fallo de descarga", "No se ha podido descargar el WSDL de:\n%s".formatted(url), (cannotDownload.getMessage() != null) ? cannotDownload.getMessage() : cannotDownload.toString());
			return false;
		}
	}

	/**
	 * Guarda la descarga en el proyecto indicado, dándola por actualizada.
	 *
	 * @param projectPath raíz del proyecto
	 * @param endpoint nombre del endpoint
	 * @param wsdl WSDL descargado a guardar
	 * @return `true` si se guardó, `false` si se mostró un error al usuario
	 */
	public static boolean write(Path projectPath, String endpoint, WsdlRemote.Download wsdl) {
		try {
			WsdlRepository.update(projectPath, endpoint, wsdl);
			return true;
		} catch (RepositoryException cannotWrite) {
			log.log(Level.SEVERE, "Cannot write wsdl of %s in project %s.".formatted(endpoint, projectPath), cannotWrite);
			Utils.alert("Fallo de fichero", "No se ha podido guardar el WSDL de:\n%s\nen el proyecto:\n%s".formatted(endpoint, projectPath), cannotWrite.getMessage());
			return false;
		}
	}

	/**
	 * Indica si el endpoint indicado tiene WSDL descargado en el proyecto indicado.
	 *
	 * @param projectPath raíz del proyecto
	 * @param endpoint nombre del endpoint
	 * @return `true` si el WSDL está descargado
	 */
	public static boolean exists(Path projectPath, String endpoint) {
		return WsdlRepository.exists(projectPath, endpoint);
	}

	/**
	 * Lee el WSDL descargado del endpoint indicado en el proyecto indicado.
	 *
	 * @param projectPath raíz del proyecto
	 * @param endpoint nombre del endpoint
	 * @return WSDL con sus imports, o `null` si no se ha podido leer (se muestra el error al usuario)
	 */
	public static WsdlRemote.Download read(Path projectPath, String endpoint) {
		try {
			return WsdlRepository.get(projectPath, endpoint);
		} catch (RepositoryException cannotRead) {
			alertCannotRead(projectPath, endpoint, cannotRead);
			return null;
		}
	}

	/**
	 * Lee los nombres de los endpoints definidos en el proyecto indicado.
	 *
	 * @param projectPath raíz del proyecto
	 * @return nombres de los endpoints, sin duplicados
	 */
	public static List<String> endpoints(Path projectPath) {
		LinkedHashSet<String> endpoints = new LinkedHashSet<>();
		try {
			Project project = ProjectRepository.get(projectPath);
			for (String endpoint : project.getEndpoints().keySet())
				if (endpoint != null && !endpoint.isBlank())
					endpoints.add(endpoint.strip());
		} catch (RepositoryException cannotRead) {
			log.log(Level.WARNING, "Cannot list endpoints of project %s.".formatted(projectPath), cannotRead);
		}
		// Names are trimmed, and blank or null names are skipped. The LinkedHashSet drops
		// duplicates left after trimming while keeping the project's order. A read failure is only
		// logged and gives an empty list.
		return List.copyOf(endpoints);
	}

	/**
	 * Lee las acciones disponibles en el WSDL descargado del endpoint indicado. Si no se ha podido leer, muestra el error al usuario.
	 *
	 * @param projectPath raíz del proyecto
	 * @param endpoint nombre del endpoint
	 * @return acciones en orden alfabético sin duplicados de nombre, o `null` si no se ha podido leer
	 */
	public static List<Action> getActions(Path projectPath, String endpoint) {
		try {
			// The project's SOAP version decides which binding's soapAction takes precedence.
			// Failing to read either the WSDL or the project produces the same alert.
			return actionsOf(WsdlRepository.get(projectPath, endpoint).wsdl(), ProjectRepository.get(projectPath).versionOf(endpoint));
		} catch (RepositoryException cannotRead) {
			alertCannotRead(projectPath, endpoint, cannotRead);
			return null;
		}
	}

	/**
	 * Obtiene la versión SOAP indicada para el endpoint en el proyecto indicado, aunque no esté descargado el WSDL.
	 *
	 * @param projectPath raíz del proyecto
	 * @param endpoint nombre del endpoint
	 * @return versión SOAP indicada para el endpoint, o SOAP 1.1 si no se ha podido leer del proyecto
	 */
	public static SoapVersion versionOf(Path projectPath, String endpoint) {
		try {
			return ProjectRepository.get(projectPath).versionOf(endpoint);
		} catch (RepositoryException cannotRead) {
			log.log(Level.WARNING, "Cannot read version of %s in project %s.".formatted(endpoint, projectPath), cannotRead);
			// Falls back to SOAP 1.1 when the project cannot be read, so callers always get a
			// non-null version.
			return SoapVersion.ONE_ONE;
		}
	}

	/**
	 * Detecta la versión SOAP declarada por el WSDL descargado del endpoint, usando la URL del endpoint con las propiedades aplicadas para elegir entre sus address. Si no se puede leer, lo registra y devuelve nulo.
	 *
	 * @param projectPath raíz del proyecto
	 * @param testCasePath caso de prueba cuyas propiedades se aplican a la URL
	 * @param endpoint nombre del endpoint
	 * @return versión SOAP detectada, o nula si no se ha podido leer o decidir
	 */
	public static SoapVersion detectVersion(Path projectPath, Path testCasePath, String endpoint) {
		try {
			String url = SoapCall.applyProperties(endpoint, PropertiesRepository.merged(projectPath, testCasePath));
			return detectVersion(WsdlRepository.get(projectPath, endpoint).wsdl(), url);
		} catch (RepositoryException | PropertyMissingException cannotDetect) {
			// Logged at INFO because an undetectable version is an expected outcome. Callers
			// receive null, the same value as for an undecidable WSDL.
			log.log(Level.INFO, "Cannot detect SOAP version of %s.".formatted(endpoint), cannotDetect);
			return null;
		}
	}

	/**
	 * Detecta la versión SOAP declarada por el WSDL indicado (sus `<address>` SOAP 1.1/1.2), priorizando el address que coincida de forma literal con la URL indicada, o en su defecto el único con la misma ruta. Si no, decide por los binding SOAP declarados, siempre que sean de una sola versión.
	 *
	 * @param wsdl WSDL descargado, aunque no se valide
	 * @param url URL del endpoint para priorizar su address, o nulo para no priorizar ninguno
	 * @return versión SOAP detectada, o nula si no se puede inferir
	 */
	public static SoapVersion detectVersion(String wsdl, String url) {
		// Unparseable input gives null here rather than throwing. An empty list of actions and a
		// count of zero follow the same rule.
		Element root = WsdlValidations.rootOrNull(wsdl);
		if (root == null)
			return null;
		// byAddress keeps only the last version seen for each location, so a duplicate address
		// overwrites the earlier one. byPath keeps every version per path, so it can tell when a
		// path is ambiguous.
		var byAddress = new HashMap<String, SoapVersion>();
		var byPath = new HashMap<String, List<SoapVersion>>();
		for (Element service : WsdlValidations.elements(root, WsdlValidations.WSDL_11_NS, "service"))
			for (Element port : WsdlValidations.elements(service, WsdlValidations.WSDL_11_NS, "port"))
				for (String bindingNs : List.of(SOAP_11_BINDING_NS, SOAP_12_BINDING_NS))
					for (Element address : WsdlValidations.elements(port, bindingNs, "address")) {
						var location = address.getAttribute("location");
						var version = bindingNs.equals(SOAP_12_BINDING_NS) ? SoapVersion.ONE_TWO : SoapVersion.ONE_ONE;
						byAddress.put(withoutTrailingSlash(location), version);
						byPath.computeIfAbsent(pathOf(location), k -> new ArrayList<>()).add(version);
					}
		if (url != null) {
			var exact = byAddress.get(withoutTrailingSlash(url));
			if (exact != null)
				return exact;
			var samePath = byPath.getOrDefault(pathOf(url), List.of());
			// The path is used only when exactly one address shares it. Two addresses with the
			// same path make it ambiguous, even when both declare the same version, and the check
			// then falls through to the bindings.
			if (samePath.size() == 1)
				return samePath.getFirst();
		}
		boolean has11 = hasBinding(root, SOAP_11_BINDING_NS);
		boolean has12 = hasBinding(root, SOAP_12_BINDING_NS);
		// This returns null when both binding versions are present or when neither is. A version
		// is returned only when the bindings name exactly one.
		if (has11 == has12)
			return null;
		return has12 ? SoapVersion.ONE_TWO : SoapVersion.ONE_ONE;
	}

	private static boolean hasBinding(Element root, String bindingNs) {
		for (Element binding : WsdlValidations.elements(root, WsdlValidations.WSDL_11_NS, "binding"))
			if (!WsdlValidations.elements(binding, bindingNs, "binding").isEmpty())
				return true;
		return false;
	}

	private static String withoutTrailingSlash(String url) {
		var stripped = url.strip();
		// This strips every trailing slash, not just one, so "a//" becomes "a".
		while (stripped.endsWith("/"))
			stripped = stripped.substring(0, stripped.length() - 1);
		return stripped;
	}

	private static String pathOf(String url) {
		try {
			var path = URI.create(url.strip()).getPath();
			// A URI with no hierarchical path, or one that fails to parse, maps to "". Addresses
			// like that share the "" key in byPath.
			return (path == null) ? "" : withoutTrailingSlash(path);
		} catch (IllegalArgumentException malformed) {
			return "";
		}
	}

	private static void alertCannotRead(Path projectPath, String endpoint, RepositoryException cannotRead) {
		log.log(Level.SEVERE, "Cannot read wsdl of %s in project %s.".formatted(endpoint, projectPath), cannotRead);
		Utils.alert("Fallo de fichero", "No se ha podido leer el WSDL de:\n%s\nen el proyecto:\n%s".formatted(endpoint, projectPath), cannotRead.getMessage());
	}

	private static List<Action> actionsOf(String wsdl, SoapVersion version) {
		Element root = WsdlValidations.rootOrNull(wsdl);
		if (root == null)
			return List.of();
		Map<String, String> soapActions = soapActionsByOperation(root, version);
		Map<String, Set<QName>> elementsByMessage = WsdlValidations.elementsByMessage(root);
		// Keyed case-insensitively, so operations whose names differ only in case collapse into
		// one entry. The last one visited replaces the earlier ones, and the result comes out in
		// alphabetical order regardless of case.
		var actions = new TreeMap<String, Action>(String.CASE_INSENSITIVE_ORDER);
		for (Element portType : WsdlValidations.elements(root, WsdlValidations.WSDL_11_NS, "portType"))
			for (Element operation : WsdlValidations.elements(portType, WsdlValidations.WSDL_11_NS, "operation")) {
				String name = operation.getAttribute("name");
				Set<QName> inputs = WsdlValidations.elementsOf(operation, "input", elementsByMessage);
				// Only the first input element of the operation is kept. It is null when the input
				// message declares none, and generateExample then rejects that action. A missing
				// soapAction becomes the empty string.
				actions.put(name, new Action(name, soapActions.getOrDefault(name, ""), inputs.stream().findFirst().orElse(null)));
			}
		return List.copyOf(actions.values());
	}

	private static Map<String, String> soapActionsByOperation(Element root, SoapVersion version) {
		// Operations are taken from both SOAP 1.1 and 1.2 bindings. The project's version is
		// listed last, so its soapAction overwrites the other version's value for the same
		// operation name. With ONE_TWO the order is 1.1 then 1.2, so a 1.2 soapAction wins.
		List<String> bindingNamespacesEndingInProjectVersion = (version == SoapVersion.ONE_TWO) ? List.of(SOAP_11_BINDING_NS, SOAP_12_BINDING_NS) : List.of(SOAP_12_BINDING_NS, SOAP_11_BINDING_NS);
		var soapActions = new HashMap<String, String>();
		for (String bindingNs : bindingNamespacesEndingInProjectVersion)
			// La versión del proyecto se recorre la última para que sus acciones prevalezcan sobre las de la otra versión.
			for (Element binding : WsdlValidations.elements(root, WsdlValidations.WSDL_11_NS, "binding"))
				for (Element operation : WsdlValidations.elements(binding, WsdlValidations.WSDL_11_NS, "operation"))
					for (Element soapOperation : WsdlValidations.elements(operation, bindingNs, "operation"))
						soapActions.put(operation.getAttribute("name"), soapOperation.getAttribute("soapAction"));
		return soapActions;
	}

	/**
	 * Obtiene el número de operaciones que define el WSDL descargado, ya sea WSDL 1.1 (sus operaciones en sus `<portType>`) o 2.0 (sus operaciones en sus `<interface>`).
	 *
	 * @param download WSDL descargado, aunque no se valide
	 * @return número de operaciones, o `0` si no se puede leer
	 */
	public static int operationCount(WsdlRemote.Download download) {
		Element root = WsdlValidations.rootOrNull(download.wsdl());
		if (root == null)
			return 0;
		// WSDL 1.1 portTypes and WSDL 2.0 interfaces are both counted and added together. A
		// document normally uses only one of these vocabularies, so the other count adds zero.
		return countOperations(root, WsdlValidations.WSDL_11_NS, "portType") + countOperations(root, WsdlValidations.WSDL_20_NS, "interface");
	}

	private static int countOperations(Element root, String namespace, String container) {
		int count = 0;
		for (Element element : WsdlValidations.elements(root, namespace, container))
			count += WsdlValidations.elements(element, namespace, "operation").size();
		return count;
	}

	/**
	 * Genera un sobre SOAP de ejemplo del elemento documental indicado, resuelto contra los esquemas del WSDL y sus imports.
	 *
	 * @param wsdl WSDL descargado con sus imports
	 * @param object nombre del elemento documental del cuerpo SOAP
	 * @param version versión SOAP para el sobre SOAP
	 * @return sobre SOAP de ejemplo
	 * @throws Exception si el WSDL no es válido, el elemento no se ha encontrado o no se puede generar el ejemplo
	 */
	public static String generateExample(WsdlRemote.Download wsdl, QName object, SoapVersion version) throws Exception {
		// Raised as an IOException so the caller can show it like any other generation failure.
		if (object == null)
			throw new IOException("La acción no declara un elemento de entrada.");
		// findDocumentType looks up a global element by its QName. A type definition with the same
		// name will not match.
		SchemaType type = compileSchemas(wsdl).findDocumentType(object);
		if (type == null)
			throw new IOException("%s no está definido en el WSDL.".formatted(object));
		return wrapInEnvelope(SampleXmlUtil.createSampleForType(type), version);
	}

	private static String wrapInEnvelope(String body, SoapVersion version) {
		return """
				<soapenv:Envelope xmlns:soapenv="%s">
				  <soapenv:Header/>
				  <soapenv:Body>
				%s
				  </soapenv:Body>
				</soapenv:Envelope>""".formatted(WsdlValidations.envelopeNamespaceOf(version), body.strip().indent(4).stripTrailing());
	}

	static SchemaTypeSystem compileSchemas(WsdlRemote.Download download) throws Exception {
		List<Element> schemas = inlineAndImportedSchemas(download);
		var sources = new XmlObject[schemas.size()];
		for (int i = 0; i < sources.length; i++) {
			// Imports lose their schemaLocation, and includes are removed from the tree. This
			// means compileXsd resolves only against the schemas passed in here: the inline ones
			// and the downloaded imports. It does not fetch anything by location.
			removeExternalReferences(schemas.get(i));
			sources[i] = SchemaDocument.Factory.parse(schemas.get(i));
		}
		// All schemas are compiled as a single type system on top of the built-in types, so
		// cross-references between the inline and imported schemas resolve.
		return XmlBeans.compileXsd(sources, XmlBeans.getBuiltinTypeSystem(), new XmlOptions());
	}

	private static List<Element> inlineAndImportedSchemas(WsdlRemote.Download download) throws Exception {
		var schemas = new ArrayList<Element>();
		Document wsdl = SoapJob.parseXml(download.wsdl());
		NodeList inline = wsdl.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
		for (int i = 0; i < inline.getLength(); i++) {
			// getElementsByTagNameNS also finds nested schema elements, not only those directly
			// under types.
			Element schema = (Element) inline.item(i);
			// Inline schemas often use prefixes declared on wsdl:definitions. Those prefixes are
			// copied onto the schema so it still parses as a standalone SchemaDocument.
			copyNamespacesOfAncestors(schema);
			schemas.add(schema);
		}
		for (String schema : download.imports())
			schemas.add(SoapJob.parseXml(schema).getDocumentElement());
		return schemas;
	}

	private static void copyNamespacesOfAncestors(Element schema) {
		for (Node ancestor = schema.getParentNode(); ancestor instanceof Element element; ancestor = element.getParentNode()) {
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				// A declaration already on the schema, or copied from a nearer ancestor, is never
				// overwritten. The innermost binding of each prefix wins, as it does in XML
				// scoping.
				if ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()) && !schema.hasAttribute(attribute.getName()))
					schema.setAttributeNS("http://www.w3.org/2000/xmlns/", attribute.getName(), attribute.getValue());
			}
		}
	}

	private static void removeExternalReferences(Element schema) {
		for (Element reference : WsdlValidations.elements(schema, "http://www.w3.org/2001/XMLSchema", "import"))
			reference.removeAttribute("schemaLocation");
		for (Element reference : WsdlValidations.elements(schema, "http://www.w3.org/2001/XMLSchema", "include"))
			reference.getParentNode().removeChild(reference);
	}
}
