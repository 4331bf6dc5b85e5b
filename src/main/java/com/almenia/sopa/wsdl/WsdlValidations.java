package com.almenia.sopa.wsdl;

import com.almenia.sopa.soap.SoapJob;
import com.almenia.sopa.soap.SoapVersion;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Valida las respuestas SOAP de un servicio contra su WSDL descargado.
 */
public class WsdlValidations {

	private static final Logger log = Logger.getLogger(WsdlValidations.class.getName());

	public static final String SOAP_11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP_12_NS = "http://www.w3.org/2003/05/soap-envelope";
	static final String WSDL_11_NS = "http://schemas.xmlsoap.org/wsdl/";
	static final String WSDL_20_NS = "http://www.w3.org/ns/wsdl";

	/**
	 * El WSDL compilado: sus esquemas, un SchemaTypeLoader que los une a los
	 * tipos integrados y las salidas declaradas por cada input. Se cachea por
	 * carpeta mientras no cambie el stamp de sus archivos.
	 */
	private record Contract(long filesStamp, SchemaTypeSystem types, SchemaTypeLoader loader,
			Map<QName, Set<QName>> outputsByInput,
			boolean hasMessagesDescribedByType) {
	}

	private static final Map<Path, Contract> contracts = new ConcurrentHashMap<>();

	/**
	 * Si el texto es un documento de descripción de servicios (WSDL 1.1 o 2.0).
	 */
	static boolean isWsdl(String document) {
		var root = rootOrNull(document);
		return root != null && ((WSDL_11_NS.equals(root.getNamespaceURI()) && "definitions".equals(root.getLocalName()))
				|| (WSDL_20_NS.equals(root.getNamespaceURI()) && "description".equals(root.getLocalName())));
	}

	/**
	 * Si el texto es un documento XSD suelto.
	 */
	static boolean isSchema(String document) {
		var root = rootOrNull(document);
		return root != null && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(root.getNamespaceURI())
				&& "schema".equals(root.getLocalName());
	}

	/**
	 * La raíz del documento, o null si el texto no es XML.
	 */
	static Element rootOrNull(String document) {
		try {
			return SoapJob.parseXml(document).getDocumentElement();
		} catch (Exception notXml) {
			log.fine("Not an XML document: %s".formatted(notXml.getMessage()));
			return null;
		}
	}

	/**
	 * El namespace del envelope de la versión: el 1.2 los define distinto.
	 */
	public static String envelopeNamespaceOf(SoapVersion version) {
		// Every version other than ONE_TWO uses the SOAP 1.1 namespace.
		return version == SoapVersion.ONE_TWO ? SOAP_12_NS : SOAP_11_NS;
	}

	/**
	 * Los errores de la respuesta respecto al WSDL del servicio; lista vacía si
	 * no hay ninguno o si la respuesta es un Fault. Lanza si no hay WSDL
	 * descargado o no se puede compilar.
	 */
	public static List<String> responseErrors(Path projectPath, String endpoint, SoapVersion version,
			String request, String response) throws Exception {
		// The contract is resolved before the response is parsed, so a missing or uncompilable
		// WSDL throws even when the response is not XML.
		var contract = contractOf(projectPath, endpoint);
		Document document;
		try {
			document = SoapJob.parseXml(response);
		} catch (SAXException notXml) {
			// Only SAXException becomes an error message; any other parse failure propagates to
			// the caller.
			return List.of("La respuesta no es XML: %s".formatted(notXml.getMessage()));
		}
		var envelopeNs = envelopeNamespaceOf(version);
		var root = document.getDocumentElement();
		if (!envelopeNs.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName())) {
			return List.of("La raíz es {%s}%s, se esperaba un Envelope de SOAP %s.".formatted(
					root.getNamespaceURI(), root.getLocalName(), version.getTitle()));
		}
		var body = SoapJob.bodyElements(document);
		if (body == null) return List.of("El Envelope no tiene Body.");
		var declaredOutputs = declaredOutputsOrEmpty(contract, request);
		// An empty Body is accepted only when the request's input declares no outputs, as in a
		// one-way operation.
		if (body.isEmpty()) return declaredOutputs.isEmpty() ? List.of() :
				List.of("El Body está vacío, se esperaba %s.".formatted(declaredOutputs));
		var errors = new ArrayList<String>();
		for (var element : body) {
			var output = new QName(element.getNamespaceURI(), element.getLocalName());
			// A Fault anywhere in the Body returns an empty list, discarding errors already
			// collected from earlier elements.
			if (envelopeNs.equals(output.getNamespaceURI()) && "Fault".equals(output.getLocalPart())) {
				// Un Fault no se valida contra el esquema.
				return List.of();
			}
			errors.addAll(elementErrors(contract, element, output, declaredOutputs));
		}
		return errors;
	}

	/**
	 * Los errores de un elemento del Body: un error si no es una de las salidas
	 * declaradas, los mensajes del esquema si lo define, un error si no está
	 * definido; lanza si el WSDL describe mensajes por tipo.
	 */
	private static List<String> elementErrors(Contract contract, Element output, QName qname,
			Set<QName> declaredOutputs) throws IOException {
		// An empty set means the outputs are not checked: the request was unreadable or its input
		// is not in any portType.
		if (!declaredOutputs.isEmpty() && !declaredOutputs.contains(qname)) {
			return List.of("El WSDL declara %s como respuesta, no %s.".formatted(declaredOutputs, qname));
		}
		if (contract.types().findDocumentType(qname) == null) {
			// Parts declared by type have no global element, so a missing document type is
			// reported as unvalidatable only when such parts exist.
			if (contract.hasMessagesDescribedByType()) {
				throw new IOException("El WSDL describe mensajes por tipo (estilo rpc), que no se pueden validar.");
			}
			return List.of("%s no está definido en el WSDL.".formatted(qname));
		}
		return schemaErrors(contract, output);
	}

	/**
	 * Valida el elemento contra el esquema descargado junto con el WSDL.
	 */
	private static List<String> schemaErrors(Contract contract, Element output) {
		var errors = new ArrayList<XmlError>();
		try {
			var schemaType = contract.loader().parse(output, null, null);
			schemaType.validate(new XmlOptions().setErrorListener(errors));
		} catch (XmlException unparseable) {
			return List.of(unparseable.getMessage());
		}
		return errors.stream().map(XmlError::getMessage).
				toList();
	}

	private static Set<QName> declaredOutputsOrEmpty(Contract contract, String soapRequest) {
		try {
			var input = SoapJob.bodyElements(SoapJob.parseXml(soapRequest));
			if (input == null || input.isEmpty()) return Set.of();
			// Only the first Body element of the request is used as the input key.
			var element = input.getFirst();
			return contract.outputsByInput().
					getOrDefault(new QName(element.getNamespaceURI(), element.getLocalName()), Set.of());
		} catch (Exception unreadable) {
			// Sin request legible se valida sin el control de las salidas.
			return Set.of();
		}
	}

	/**
	 * El contrato compilado del WSDL descargado, cacheado contra el stamp de sus
	 * archivos (ver {@link Contract}). Lanza si no hay WSDL descargado.
	 */
	private static Contract contractOf(Path projectPath, String service) throws Exception {
		if (!WsdlRepository.exists(projectPath, service)) {
			throw new IOException("No hay WSDL de %s. Descárgalo desde el editor.".formatted(service));
		}
		var folder = WsdlRepository.folderOf(projectPath, service);
		var filesStamp = WsdlRepository.filesStampOf(projectPath, service);
		var cached = contracts.get(folder);
		// A cached contract is reused only while the stamp of the folder's files is unchanged;
		// otherwise the WSDL is compiled again and replaces the entry.
		if (cached != null && cached.filesStamp() == filesStamp) return cached;
		var contract = compile(filesStamp, WsdlRepository.get(projectPath, service));
		contracts.put(folder, contract);
		return contract;
	}

	private static Contract compile(long filesStamp, WsdlRemote.Download download) throws Exception {
		var types = WsdlService.compileSchemas(download);
		var root = SoapJob.parseXml(download.wsdl()).getDocumentElement();
		var outputs = new HashMap<QName, Set<QName>>();
		var elementsByMessage = elementsByMessage(root);
		// Only WSDL 1.1 portTypes are read, so a WSDL 2.0 description yields no outputs and the
		// output check is skipped.
		for (var portType : elements(root, WSDL_11_NS, "portType")) {
			for (var operation : elements(portType, WSDL_11_NS, "operation")) {
				var input = elementsOf(operation, "input", elementsByMessage);
				var output = elementsOf(operation, "output", elementsByMessage);
				for (var in : input) {
					// Operations sharing an input element merge their outputs into one set.
					outputs.computeIfAbsent(in, k -> new HashSet<>()).addAll(output);
				}
			}
		}
		// Any part with no element attribute, anywhere in the document, marks the contract as
		// describing messages by type.
		var hasMessagesDescribedByType = elements(root, WSDL_11_NS, "part").stream().
				anyMatch(part -> !part.hasAttribute("element"));
		// The union with the built-in type system lets the loader resolve the xs types the schemas
		// refer to.
		var loader = XmlBeans.typeLoaderUnion(types, XmlBeans.getBuiltinTypeSystem());
		return new Contract(filesStamp, types, loader, outputs, hasMessagesDescribedByType);
	}

	/**
	 * WSDL 1.1: los elementos de las parts de cada message, por nombre del
	 * message.
	 */
	static Map<String, Set<QName>> elementsByMessage(Element definitions) {
		var byMessage = new HashMap<String, Set<QName>>();
		for (var message : elements(definitions, WSDL_11_NS, "message")) {
			var parts = new LinkedHashSet<QName>();
			for (var part : elements(message, WSDL_11_NS, "part")) {
				if (part.hasAttribute("element")) {
					parts.add(resolve(part, part.getAttribute("element")));
				}
			}
			// A repeated message name replaces the earlier entry.
			byMessage.put(message.getAttribute("name"), parts);
		}
		return byMessage;
	}

	/**
	 * Los elementos de la input o la output de la operación, según si el WSDL
	 * las declaró.
	 */
	static Set<QName> elementsOf(Element operation, String direction,
			Map<String, Set<QName>> elementsByMessage) {
		var messages = elements(operation, WSDL_11_NS, direction);
		if (messages.isEmpty()) return Set.of();
		var name = messages.getFirst().getAttribute("message");
		// The message reference is matched by local name only: "tns:GetQuote" looks up "GetQuote",
		// and a name without a colon is used whole because indexOf returns -1.
		return elementsByMessage.getOrDefault(name.substring(name.indexOf(':') + 1), Set.of());
	}

	/**
	 * Resuelve el QName del dato contra el prefijo que usa el WSDL.
	 */
	private static QName resolve(Element scope, String reference) {
		var separator = reference.indexOf(':');
		var prefix = separator < 0 ? null : reference.substring(0, separator);
		// Without a prefix the lookup takes the default namespace in scope, and substring(0) keeps
		// the whole reference: "Quote" resolves against xmlns.
		return new QName(scope.lookupNamespaceURI(prefix), reference.substring(separator + 1));
	}

	/**
	 * Los descendientes con este nombre en el namespace dado:
	 * getElementsByTagNameNS recorre todo el árbol, así que los encuentra
	 * cualquiera sea la profundidad.
	 */
	static List<Element> elements(Element parent, String namespace, String name) {
		var found = parent.getElementsByTagNameNS(namespace, name);
		var list = new ArrayList<Element>();
		for (var i = 0; i < found.getLength(); i++) {
			list.add((Element) found.item(i));
		}
		return list;
	}
}
