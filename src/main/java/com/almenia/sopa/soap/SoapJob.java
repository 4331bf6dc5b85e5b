/*
 * Runs an ordered list of SOAP calls one after another on a single virtual thread. The first call
 * that fails, or an interruption, stops the rest. For each call, request resolves the step's
 * properties, sends the request, checks its assertions in order, and then runs XPath extractions.
 * Those extractions write values into the test-case or project properties that later steps read.
 * Each completed, failed or unsent call is saved to the call log, and STARTED/FINISHED events are
 * emitted for the whole job and for each call. Static helpers parse XML with DOCTYPE rejected,
 * resolve XPath prefixes from the response itself, find SOAP faults, and pretty-print bodies for
 * the history.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Utils;
import com.almenia.sopa.calllog.CallLogService;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.CallLog;
import com.almenia.sopa.data.yaml.Kind;
import com.almenia.sopa.events.Events;
import com.almenia.sopa.events.SoapCallEvent;
import com.almenia.sopa.events.SoapJobEvent;
import com.almenia.sopa.properties.PropertiesService;
import com.almenia.sopa.ui.lib.Lineage;
import com.almenia.sopa.wsdl.WsdlValidations;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.scene.control.Alert;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The job is itself the list of its calls, and run iterates it in insertion order, so every call
 * has to be added before start.
 */
public class SoapJob extends LinkedList<SoapCall> implements Runnable {
    private static final Logger log = Logger.getLogger(SoapJob.class.getName());
    /**
     * Appended to failure alerts because any failure ends the job before the remaining steps are
     * sent.
     */
    private static final String REMAINING_SKIPPED = "Los pasos siguientes de la ejecución no se lanzarán.";

    /**
     * Written by start and read from other threads by interrupt and isInterruptedOrDone, hence
     * volatile; it stays null until start is called.
     */
    private volatile Thread thread;

    /**
     * Runs the whole job on one new virtual thread, so its calls are strictly sequential.
     */
    public void start(Runnable doWhenDone) {
        this.thread = Thread.ofVirtual().unstarted(() -> {
            try {
                run();
            } finally {
                // In finally, so the callback fires after completion, failure, interruption or an
                // unchecked exception alike.
                doWhenDone.run();
            }
        });
        thread.start();
    }

    public void interrupt() {
        // Copied to a local so the null check and the interrupt act on the same thread object.
        Thread current = thread;
        if (current != null) {
            // The interrupt is seen either by the check at the top of run's loop or as an
            // InterruptedException from a blocking call.request.
            current.interrupt();
        }
    }

    /**
     * False before start; true once the thread has been interrupted or has ended.
     */
    public boolean isInterruptedOrDone() {
        Thread current = thread;
        return current != null && (current.isInterrupted() || !current.isAlive());
    }

    @Override
    public void run() {
        // Used only to tag log lines so that concurrent jobs can be told apart.
        long id = Thread.currentThread().threadId();
        // Captured once so the STARTED and FINISHED events carry the same list of step paths.
        var stepPaths = this.stream().map(SoapCall::getPath).toList();
        log.info("[%d] Starting queue of %d calls".formatted(id, size()));
        Events.emit(new SoapJobEvent(SoapJobEvent.STARTED, stepPaths));
        try {
            for (SoapCall call : this) {
                // Checked between calls, so a job interrupted between steps stops without sending
                // or logging anything for the steps that remain.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                log.info("[%d] Starting call for step %s".formatted(id, call.getPath()));
                boolean success = request(call);
                // The first unsuccessful call ends the job, so later steps never run against
                // properties that were not extracted.
                if (!success) return;
                log.info("[%d] Call performed successfully %s".formatted(id, call.getPath()));
            }
        } finally {
            log.info("[%d] Finished all calls".formatted(id));
            // Emitted on every exit from the loop: normal end, failed call, interruption or
            // unchecked exception.
            Events.emit(new SoapJobEvent(SoapJobEvent.FINISHED, stepPaths));
        }
    }

    /**
     * True only when the properties resolved, the request completed, every assertion held and
     * every extraction was stored. Each other outcome alerts the user or has been interrupted, and
     * returns false.
     */
    private boolean request(SoapCall call) {
        Path stepPath = call.getPath();
        // Null means the properties were applied; otherwise the text is the reason that gets
        // stored in the call log.
        String notCalled = applyProperties(call);
        if (notCalled != null) {
            // Status 0 marks that no HTTP response exists for this entry.
            CallLogService.save(stepPath, new CallLog(stepPath, notCalled, 0, CallLog.Result.notCalled));
            // This early return sits outside the try below, so FINISHED is emitted here by hand
            // and no STARTED precedes it.
            Events.emit(new SoapCallEvent(SoapCallEvent.FINISHED, new SoapCallEvent.StepAndEndpoint(stepPath, call.getEndpoint())));
            return false;
        }
        String endpoint = call.getEndpoint();
        try {
            Events.emit(new SoapCallEvent(SoapCallEvent.STARTED, new SoapCallEvent.StepAndEndpoint(stepPath, endpoint)));
            HttpResponse<String> httpResponse = call.request();
            var result = CallLog.Result.success;
            // Extractions run only after all assertions hold, so a response that fails an
            // assertion never overwrites properties.
            if (!checkAssertions(call, httpResponse)) {
                result = CallLog.Result.assertionsFailed;
            } else if (!applyExtractions(call, httpResponse)) {
                result = CallLog.Result.extractionsFailed;
            }
            // The response is logged whatever the result, so a failing response can still be
            // inspected in the step history.
            CallLogService.save(stepPath, new CallLog(stepPath, prettyXml(httpResponse.body()), httpResponse.statusCode(), result));
            return result == CallLog.Result.success;
        } catch (IOException fail) {
            log.log(Level.WARNING, "Call to %s failed, stopping job".formatted(endpoint), fail);
            var errorResponse = new CallLog(stepPath, "%s\n%s".formatted(fail.getClass().getName(), fail.getMessage()), 0, CallLog.Result.exception);
            CallLogService.save(stepPath, errorResponse);
            Utils.alert("Fallo de conexión",
                    "No se ha podido completar la llamada a:\n%s".formatted(endpoint),
                    "%s: %s\n\nComprueba que el servidor esté disponible y que el endpoint sea correcto. %s"
                            .formatted(fail.getClass().getSimpleName(),
                                    fail.getMessage(),
                                    REMAINING_SKIPPED));
            return false;
        } catch (InterruptedException interrupted) {
            log.warning("Interrupted ongoing call to %s".formatted(endpoint));
            Thread.currentThread().interrupt(); // restore interruption status
            return false;
        } finally {
            // Pairs with the STARTED event above on every path through the try, including
            // exceptions.
            Events.emit(new SoapCallEvent(SoapCallEvent.FINISHED, new SoapCallEvent.StepAndEndpoint(stepPath, endpoint)));
        }
    }

    /**
     * Evaluates the assertions in order and stops at the first one that fails or cannot be
     * evaluated. An empty assertion list passes.
     */
    private static boolean checkAssertions(SoapCall call, HttpResponse<String> httpResponse) {
        for (Assertion assertion : call.getAssertions()) {
            Boolean holds = checkAssertion(call, assertion, httpResponse);
            log.info("Assertion %s result: %s".formatted(assertion, holds));
            boolean couldNotBeEvaluated = holds == null;
            // checkAssertion has already logged and alerted in this case, so only the job is
            // stopped here.
            if (couldNotBeEvaluated) {
                return false;
            }
            if (!holds) {
                // The alert explains the failure through unmetDetail, which re-evaluates the
                // assertion to show what was actually found.
                Utils.alert(Alert.AlertType.WARNING,
                        "Aserción no cumplida",
                        "La respuesta no cumple la aserción %s.".formatted(assertion.getType()),
                        "%s\n\nLa respuesta se ha guardado en el historial del paso para revisarla. %s\n\nPaso: %s"
                                .formatted(unmetDetail(call, assertion, httpResponse),
                                        REMAINING_SKIPPED,
                                        Lineage.of(Kind.step, call.getPath())));
                return false;
            }
        }
        return true;
    }

    /**
     * Each failure kind is logged, alerted, and turned into the message that request stores as a
     * notCalled entry; a null return means success.
     */
    private static String applyProperties(SoapCall call) {
        try {
            call.applyProperties();
        } catch (RepositoryException readOrParseErr) {
            log.log(Level.WARNING, "Cannot read properties for step %s".formatted(call.getPath()), readOrParseErr);
            Utils.alert("Fallo de fichero",
                    "No se han podido leer las propiedades del paso:\n%s".formatted(readOrParseErr.getPath()),
                    readOrParseErr.getMessage());
            return "No se han podido leer las propiedades: %s\n%s".formatted(readOrParseErr.getPath(), readOrParseErr.getMessage());
        } catch (PropertyMissingException prop) {
            log.warning("Property %s missing for step %s".formatted(prop.getMissingKey(), call.getPath()));
            Utils.alert(Alert.AlertType.WARNING,
                    "Llamada incompleta",
                    "No podemos realizar la llamada SOAP:\n%s".formatted(Lineage.withPath(Kind.step, call.getPath())),
                    "Falta la propiedad: %s".formatted(prop.getMissingKey()));
            return "Falta la propiedad: %s".formatted(prop.getMissingKey());
        } catch (MalformedEndpointException malformed) {
            log.warning("Malformed endpoint %s for step %s".formatted(malformed.getEndpoint(), call.getPath()));
            Utils.alert(Alert.AlertType.WARNING,
                    "Llamada incompleta",
                    "El endpoint no es válido:\n%s".formatted(malformed.getEndpoint()),
                    malformed.getMessage());
            return "El endpoint no es válido: %s\n%s".formatted(malformed.getEndpoint(), malformed.getMessage());
        }
        return null;
    }

    /**
     * Evaluates every XPath against one parsed body before writing anything, so an extraction that
     * fails part way leaves all property files untouched. Without extractions the body is not
     * parsed at all.
     */
    private static boolean applyExtractions(SoapCall call, HttpResponse<String> httpResponse) {
        Map<String, String> extractions = call.getExtractions();
        if (extractions.isEmpty()) {
            return true;
        }
        Map<String, String> extracted = new HashMap<>();
        try {
            Document document = parseXml(httpResponse.body());
            for (Map.Entry<String, String> extraction : extractions.entrySet()) {
                String value = evaluateXPath(document, extraction.getValue());
                // The XPath string value is empty both when nothing matches and when the matched
                // node has empty text; both count as a failed extraction.
                if (value.isEmpty()) {
                    log.warning("Extraction %s found nothing for step %s".formatted(extraction.getKey(), call.getPath()));
                    Utils.alert("Fallo de extracción",
                            "La extracción de %s no ha encontrado nada en la respuesta de:\n%s"
                                    .formatted(extraction.getKey(), call.getPath()),
                            extraction.getValue());
                    return false;
                }
                extracted.put(extraction.getKey(), value);
            }
        } catch (Exception cannotExtract) {
            log.log(Level.WARNING, "Extraction failed for step %s".formatted(call.getPath()), cannotExtract);
            Utils.alert("Fallo de extracción",
                    "No se han podido evaluar las extracciones de:\n%s".formatted(call.getPath()),
                    String.valueOf(cannotExtract.getMessage()));
            return false;
        }
        log.info("Extraction result: %s".formatted(extracted));
        // Both files are read up front so each extracted key can be routed by where it is already
        // declared.
        Map<String, String> testCaseProperties = PropertiesService.read(call.getTestCasePath());
        Map<String, String> projectProperties = PropertiesService.read(call.getProjectPath());
        boolean testCaseUpdated = false;
        boolean projectUpdated = false;
        for (Map.Entry<String, String> entry : extracted.entrySet()) {
            String key = entry.getKey();
            // Precedence is test case, then project, then new test-case key. For example, a key
            // declared only in the project updates the project file, and a key declared in both
            // updates only the test case.
            if (testCaseProperties.containsKey(key)) {
                testCaseProperties.put(key, entry.getValue());
                testCaseUpdated = true;
            } else if (projectProperties.containsKey(key)) {
                projectProperties.put(key, entry.getValue());
                projectUpdated = true;
            } else {
                // undeclared -> add to the test case (most specific)
                testCaseProperties.put(key, entry.getValue());
                testCaseUpdated = true;
            }
        }
        // Each file is rewritten only when one of its keys changed.
        if (testCaseUpdated) {
            PropertiesService.write(call.getTestCasePath(), testCaseProperties);
        }
        if (projectUpdated) {
            PropertiesService.write(call.getProjectPath(), projectProperties);
        }
        return true;
    }

    /**
     * null when the assertion could not be evaluated
     */
    static Boolean checkAssertion(SoapCall call, Assertion assertion, HttpResponse<String> response) {
        // A null body becomes empty text. contains and regex then run on "", and the XML-based
        // kinds fail to parse and end in the catch.
        String body = response.body() == null ? "" : response.body();
        try {
            // Any exception, such as a non-numeric status value, a body that is not XML, a bad
            // XPath or an invalid regex, turns into an alert and a null result.
            return switch (assertion.getType()) {
                // The expected status is trimmed before parsing, so " 200 " matches a 200
                // response.
                case httpStatus -> response.statusCode() == Integer.parseInt(assertion.getValue().strip());
                case contains -> body.contains(assertion.getValue());
                // Exact string comparison with the XPath string value; the expected value is not
                // trimmed.
                case xPath -> evaluateXPath(parseXml(body), assertion.getExpression()).equals(assertion.getValue());
                // find() rather than matches(), so the pattern may match anywhere in the body.
                case regex -> Pattern.compile(assertion.getExpression()).matcher(body).find();
                case validPerWsdl -> wsdlErrors(call, body).isEmpty();
                case notSoapFault -> faultOf(parseXml(body)) == null;
                case soapFault -> {
                    Element fault = faultOf(parseXml(body));
                    // Holds when a fault exists and its code contains the trimmed value; for
                    // example, "Client" matches the code "soap:Client".
                    yield fault != null && faultCode(fault).contains(assertion.getValue().strip());
                }
            };
        } catch (Exception invalidAssertionOrBody) {
            log.log(Level.WARNING, "Assertion %s could not be evaluated".formatted(assertion.getType()), invalidAssertionOrBody);
            Utils.alert("Fallo de aserción",
                    "No se ha podido evaluar la aserción %s:\n%s".formatted(assertion.getType(), assertionDetail(assertion)),
                    String.valueOf(invalidAssertionOrBody.getMessage()));
            return null;
        }
    }

    /**
     * Builds the explanation shown for an assertion that evaluated to false. Errors during the
     * re-evaluation fall back to "?" or to generic text, so the explanation itself never throws.
     */
    private static String unmetDetail(SoapCall call, Assertion assertion, HttpResponse<String> response) {
        String body = response.body() == null ? "" : response.body();
        return switch (assertion.getType()) {
            case httpStatus -> "Se esperaba el estado HTTP %s y se ha recibido %d.".formatted(assertion.getValue().strip(), response.statusCode());
            case contains -> "La respuesta no contiene el texto:\n%s".formatted(assertion.getValue());
            case xPath -> {
                String found;
                try {
                    found = evaluateXPath(parseXml(body), assertion.getExpression());
                } catch (Exception alreadyEvaluated) {
                    found = "?";
                }
                yield "La expresión %s debía valer \"%s\" pero vale \"%s\".".formatted(assertion.getExpression(), assertion.getValue(), found);
            }
            case regex -> "La expresión regular no encuentra coincidencias:\n%s".formatted(assertion.getExpression());
            case validPerWsdl -> {
                try {
                    yield "La respuesta no es válida según el WSDL:\n%s".formatted(String.join("\n", wsdlErrors(call, body)));
                } catch (Exception alreadyEvaluated) {
                    yield "La respuesta no es válida según el WSDL.";
                }
            }
            case notSoapFault, soapFault -> {
                Element fault;
                try {
                    fault = faultOf(parseXml(body));
                } catch (Exception alreadyEvaluated) {
                    fault = null;
                }
                // For notSoapFault a fault was found, so its code is shown. For soapFault the
                // fault is either missing or its code does not contain the expected value.
                yield fault == null
                      ? "La respuesta no es un SOAP fault."
                      : assertion.getType() == Assertion.Type.notSoapFault
                        ? "La respuesta es un SOAP fault con código \"%s\".".formatted(faultCode(fault))
                        : "El código del SOAP fault debía contener \"%s\" pero es \"%s\".".formatted(assertion.getValue().strip(), faultCode(fault));
            }
        };
    }

    /**
     * Text shown when an assertion cannot be evaluated: the value or the expression, whichever
     * that kind uses, and "" for kinds that use neither.
     */
    private static String assertionDetail(Assertion assertion) {
        return switch (assertion.getType()) {
            case httpStatus, contains, soapFault -> assertion.getValue();
            case xPath, regex -> assertion.getExpression();
            case validPerWsdl, notSoapFault -> "";
        };
    }

    /**
     * An empty list means the response is valid against the project's WSDL for this endpoint,
     * version and request payload.
     */
    private static List<String> wsdlErrors(SoapCall call, String body) throws Exception {
        return WsdlValidations.responseErrors(call.getProjectPath(), call.getEndpointTemplate(),
                                              call.version, call.payload, body);
    }

    /**
     * Matches Envelope and Body by local name only, so the same code serves both SOAP versions.
     * This needs a namespace-aware document, as parseXml builds. Returns null when the root is not
     * an Envelope or has no Body, and an empty list when the Body has no element children.
     */
    public static List<Element> bodyElements(Document document) {
        Element root = document.getDocumentElement();
        if (!"Envelope".equals(root.getLocalName())) return null;
        for (Element body : childElements(root)) {
            if ("Body".equals(body.getLocalName())) {
                return childElements(body);
            }
        }
        return null; // no Body element
    }

    /**
     * Only direct element children; text and comment nodes are skipped.
     */
    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element child) {
                elements.add(child);
            }
        }
        return elements;
    }

    /**
     * Returns the first Body child named Fault in the SOAP 1.1 or 1.2 namespace. A Fault element
     * in any other namespace is not treated as a fault.
     */
    private static Element faultOf(Document document) {
        List<Element> contents = bodyElements(document);
        if (contents == null) return null;
        for (Element content : contents) {
            String namespace = content.getNamespaceURI();
            if ("Fault".equals(content.getLocalName())
                && (WsdlValidations.SOAP_11_NS.equals(namespace) || WsdlValidations.SOAP_12_NS.equals(namespace))) {
                return content;
            }
        }
        return null;
    }

    /**
     * SOAP 1.1 faults carry faultcode; otherwise the first Value descendant is used, which in SOAP
     * 1.2 is Code/Value. In document order the outer Value precedes any Subcode Value. Returns ""
     * when neither is present.
     */
    private static String faultCode(Element fault) {
        NodeList soap11Code = fault.getElementsByTagNameNS("*", "faultcode");
        NodeList code = soap11Code.getLength() > 0 ? soap11Code : fault.getElementsByTagNameNS("*", "Value");
        return code.getLength() == 0 ? "" : code.item(0).getTextContent().strip();
    }

    /**
     * Namespace awareness is required for the local-name checks and for XPath prefixes. Rejecting
     * DOCTYPE stops entity declarations in a response from ever being expanded. Input that is not
     * XML, including an empty body, throws.
     */
    public static Document parseXml(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(new InputSource(new StringReader(body)));
    }

    /**
     * Prefixes in the expression resolve to the xmlns declarations found in the response itself,
     * and an unknown prefix maps to the empty namespace. So //soap:Body works only when the
     * response declares the prefix soap. Default-namespace declarations are not collected, so
     * unprefixed names match only elements in no namespace.
     */
    private static String evaluateXPath(Document document, String expression) throws Exception {
        var namespaces = new HashMap<String, String>(); // prefix -> namespace URI, collected in the document
        collectNamespaces(document.getDocumentElement(), namespaces);
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return namespaces.getOrDefault(prefix, "");
            }

            @Override
            public String getPrefix(String uri) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        // Evaluated as a string, which is "" when nothing matches.
        return (String) xpath.evaluate(expression, document, XPathConstants.STRING);
    }

    /**
     * Walks depth-first, an element's attributes before its children. putIfAbsent keeps the first
     * declaration of a prefix in document order when the same prefix is rebound deeper.
     */
    private static void collectNamespaces(Element element, Map<String, String> namespaces) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                && attribute.getPrefix() != null) {
                namespaces.putIfAbsent(attribute.getLocalName(), attribute.getNodeValue());
            }
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element child) {
                collectNamespaces(child, namespaces);
            }
        }
    }

    /**
     * The body as pretty-printed XML for the call history;
     * the raw body when it is not XML.
     */
    static String prettyXml(String body) {
        // Any failure while parsing or transforming keeps the body exactly as received.
        try {
            Document document = parseXml(body);
            // Whitespace-only text is removed first; otherwise the existing line breaks would stay
            // alongside the indentation the transformer adds.
            removeWhitespaceBetweenTags(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Blocks the transformer from fetching external DTDs or stylesheets.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Output property of the JDK's Xalan-based transformer that sets the indentation width
            // to two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            // Trimmed so the stored history has no trailing line break.
            return out.toString().strip();
        } catch (Exception notXml) {
            log.fine("Response body is not XML, keeping it as is: %s".formatted(notXml.getMessage()));
            return body;
        }
    }

    private static void removeWhitespaceBetweenTags(Document document) throws XPathExpressionException {
        // Selects every text node made only of whitespace anywhere in the document.
        NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate("//text()[normalize-space()='']", document, XPathConstants.NODESET);
        for (int i = 0; i < blanks.getLength(); i++) {
            Node blank = blanks.item(i);
            blank.getParentNode().removeChild(blank);
        }
    }
}
