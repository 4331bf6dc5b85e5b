/*
 * Runs an HTTP server that exposes SchoolService over SOAP 1.1 at /v11 and SOAP 1.2 at /v12. A GET
 * with ?wsdl returns a WSDL from Wsdl.build. A POST is checked in order for content type, envelope
 * and action, then the first element in Body is sent to the service. The result, or a fault, is
 * wrapped in an envelope of the endpoint's version. Both contexts share one TestServer, so both
 * versions see the same repository data.
 */
package com.almenia.sopa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestServer {

    private static final Logger LOG = Logger.getLogger(TestServer.class.getName());

    /**
     * Holds what differs between the endpoints: the envelope namespace checked on requests and
     * written in responses, and the media type required on requests and sent back.
     */
    enum Version {
        V11("1.1", "http://schemas.xmlsoap.org/soap/envelope/", "text/xml"),
        V12("1.2", "http://www.w3.org/2003/05/soap-envelope", "application/soap+xml");

        final String title;
        final String envelopeNs;
        final String contentType;

        Version(String title, String envelopeNs, String contentType) {
            this.title = title;
            this.envelopeNs = envelopeNs;
            this.contentType = contentType;
        }
    }

    private final SchoolService service = new SchoolService();

    public static HttpServer start(int port) throws IOException {
        // Port 0 lets the system pick a free port, which is why the real port is read back from
        // the address for the log; a backlog of 0 uses the system default.
        var server = HttpServer.create(new InetSocketAddress(port), 0);
        var app = new TestServer();
        server.createContext("/v11", ex -> app.handle(ex, Version.V11));
        server.createContext("/v12", ex -> app.handle(ex, Version.V12));
        // With a null executor, HttpServer uses its default, which runs handlers on the thread
        // created by start(), so requests are handled one at a time.
        server.setExecutor(null);
        server.start();
        LOG.info("SOAP test server on http://localhost:%d  (SOAP 1.1: /v11?wsdl, SOAP 1.2: /v12?wsdl)"
                .formatted(server.getAddress().getPort()));
        return server;
    }

    private void handle(HttpExchange ex, Version v) throws IOException {
        // try-with-resources closes the exchange on every path, including the early returns.
        try (ex) {
            var method = ex.getRequestMethod();
            var query = ex.getRequestURI().getQuery();
            LOG.info("SOAP %s %s %s".formatted(v.title, method, ex.getRequestURI()));

            // The whole query must be "wsdl" in any case: "?WSDL" matches, but "?wsdl&x=1" falls
            // through to the 405.
            if (method.equals("GET") && query != null && query.equalsIgnoreCase("wsdl")) {
                var host = ex.getRequestHeaders().getFirst("Host");
                // The WSDL address is built from the request's Host header, so it matches the host
                // and port the client used.
                send(ex, 200, "text/xml; charset=utf-8", Wsdl.build("http://" + host, v));
                return;
            }
            if (!method.equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "Use POST for SOAP calls or GET ?wsdl\n");
                return;
            }

            int status = 200;
            String response;
            try {
                response = envelope(v, soapCall(ex, v));
            } catch (SoapFault f) {
                LOG.warning("Fault: " + f.getMessage());
                status = faultStatus(v, f);
                // Only a VersionMismatch fault carries the Upgrade header.
                var header = f.getCode() == SoapFault.Code.VERSION_MISMATCH ? upgrade(v) : "";
                response = envelope(v, header, fault(v, f));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Server error", e);
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                var f = new SoapFault(SoapFault.Code.SERVER, String.valueOf(e.getMessage()), 0);
                status = 500;
                response = envelope(v, fault(v, f));
            }
            send(ex, status, v.contentType + "; charset=utf-8", response);
        }
    }

    private String soapCall(HttpExchange ex, Version v) throws Exception {
        var contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // Compares the lowercased prefix, so "text/xml; charset=utf-8" passes on /v11; a missing
        // or other type gives a client fault with HTTP 415.
        if (contentType == null || !contentType.toLowerCase().startsWith(v.contentType))
            throw new SoapFault(SoapFault.Code.CLIENT,
                    "SOAP %s expects Content-Type %s, got %s".formatted(v.title, v.contentType, contentType), 415);

        // SOAP 1.1 carries the action in the SOAPAction header, SOAP 1.2 in the Content-Type parameter.
        String action = v == Version.V11
                ? unquote(ex.getRequestHeaders().getFirst("SOAPAction"))
                : actionParam(contentType);

        // The body is decoded as UTF-8 whatever charset the header names.
        var xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        LOG.fine("Request:\n" + xml);
        var body = parseBody(xml, v);
        var bodyOp = body.getLocalName();

        String op;
        // An absent action, or a SOAPAction of "" that unquotes to empty, falls back to the body
        // element's local name.
        if (action == null || action.isEmpty()) {
            op = bodyOp;
            LOG.info("No action, using body element: " + op);
        } else {
            op = action.substring(action.lastIndexOf('/') + 1);
            if (!op.equals(bodyOp))
                throw SoapFault.client("Action '%s' does not match body element '%s'".formatted(action, bodyOp));
        }

        LOG.info("Operation " + op);
        var result = service.call(op, body);
        LOG.fine("Response body: " + result);
        return result;
    }

    private static Element parseBody(String xml, Version v) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail, which is reported below as a Malformed XML client fault.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        try {
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw SoapFault.client("Malformed XML: " + e.getMessage());
        }
        var envelope = doc.getDocumentElement();
        // The local name is checked before the namespace, so a root with another name is a client
        // fault, while an Envelope in the other version's namespace is a VersionMismatch.
        if (!"Envelope".equals(envelope.getLocalName()))
            throw SoapFault.client("Root element is not Envelope");
        if (!v.envelopeNs.equals(envelope.getNamespaceURI()))
            throw new SoapFault(SoapFault.Code.VERSION_MISMATCH,
                    "Endpoint is SOAP %s, envelope namespace is %s".formatted(v.title, envelope.getNamespaceURI()), 0);

        // Body is found by local name only, and a Header before it is skipped.
        var body = firstChild(envelope, "Body");
        if (body == null) throw SoapFault.client("Missing Body");
        // Text and whitespace nodes are skipped; only the first element child is used and any
        // later ones are ignored.
        var payload = firstChild(body, null);
        if (payload == null) throw SoapFault.client("Empty Body");
        return payload;
    }

    // First child element with the given local name, or the first child element at all when localName is null.
    private static Element firstChild(Element parent, String localName) {
        for (var n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName())))
                return e;
        return null;
    }

    private static String actionParam(String contentType) {
        // For example, application/soap+xml; charset=utf-8; action="urn:s/GetAlumnus" yields
        // urn:s/GetAlumnus, and a missing action parameter yields null.
        for (var part : contentType.split(";")) {
            var p = part.trim();
            if (p.toLowerCase().startsWith("action=")) return unquote(p.substring("action=".length()));
        }
        return null;
    }

    private static String unquote(String s) {
        if (s == null) return null;
        s = s.trim();
        // Strips one surrounding pair of double quotes; a single quote character stays as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s;
    }

    private static String envelope(Version v, String bodyContent) {
        return envelope(v, "", bodyContent);
    }

    private static String envelope(Version v, String headerContent, String bodyContent) {
        // The Header element is written only when there is header content.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + v.envelopeNs + "\">"
                + (headerContent.isEmpty() ? "" : "<soap:Header>" + headerContent + "</soap:Header>")
                + "<soap:Body>" + bodyContent + "</soap:Body></soap:Envelope>";
    }

    // Upgrade header sent with a VersionMismatch fault, naming the envelope this endpoint supports.
    private static String upgrade(Version v) {
        // The Upgrade element always uses the SOAP 1.2 namespace, while SupportedEnvelope names
        // the envelope namespace of the endpoint that was called.
        return "<upg:Upgrade xmlns:upg=\"" + Version.V12.envelopeNs + "\">"
                + "<upg:SupportedEnvelope qname=\"env:Envelope\" xmlns:env=\"" + v.envelopeNs + "\"/></upg:Upgrade>";
    }

    private static String fault(Version v, SoapFault f) {
        // The message is escaped because it can contain request text, such as a non-integer value
        // or an action name.
        var msg = SchoolService.esc(String.valueOf(f.getMessage()));
        if (v == Version.V11) {
            var code = switch (f.getCode()) {
                case CLIENT -> "soap:Client";
                case SERVER -> "soap:Server";
                case VERSION_MISMATCH -> "soap:VersionMismatch";
            };
            return "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + msg + "</faultstring></soap:Fault>";
        }
        var code = switch (f.getCode()) {
            case CLIENT -> "soap:Sender";
            case SERVER -> "soap:Receiver";
            case VERSION_MISMATCH -> "soap:VersionMismatch";
        };
        return "<soap:Fault><soap:Code><soap:Value>" + code + "</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + msg + "</soap:Text></soap:Reason></soap:Fault>";
    }

    private static int faultStatus(Version v, SoapFault f) {
        if (f.getHttpStatus() != 0) return f.getHttpStatus();
        // An explicit status wins, such as the 415 from the content-type check. Otherwise a SOAP
        // 1.2 client fault gets 400, and every other fault, including a SOAP 1.1 client fault,
        // gets 500.
        return v == Version.V12 && f.getCode() == SoapFault.Code.CLIENT ? 400 : 500;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        // The byte length is sent up front as a fixed Content-Length; the body stream is closed
        // when handle closes the exchange.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        LOG.info("-> HTTP " + status);
    }
}
