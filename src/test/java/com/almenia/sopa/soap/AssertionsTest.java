/*
 * Tests SoapJob.checkAssertion for every assertion type against fixed responses, and each answer
 * has three states: true when the assertion is met, false when it is unmet, and null when it
 * cannot be evaluated. A single SoapCall is built once, before all tests. It comes from a
 * GetClassroom step of a project whose WSDL was downloaded from a local TestServer, so the
 * validPerWsdl checks have a schema to use. Every check then runs on the canned Response values,
 * with no network traffic.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.Assertion.Type;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.wsdl.WsdlService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AssertionsTest {

    /**
     * A minimal HttpResponse in which only statusCode and body carry data; request, headers, uri
     * and version return null and the optional accessors are empty.
     */
    record Response(int statusCode, String body) implements HttpResponse<String> {
        public HttpRequest request() { return null; }
        public Optional<HttpResponse<String>> previousResponse() { return Optional.empty(); }
        public HttpHeaders headers() { return null; }
        public Optional<SSLSession> sslSession() { return Optional.empty(); }
        public URI uri() { return null; }
        public HttpClient.Version version() { return null; }
    }

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Wraps a body in a SOAP 1.1 envelope whose prefix is soap, bound to SOAP11, which is why the
     * xPath expression in the first test can use soap:Envelope.
     */
    static String envelope11(String body) {
        return "<soap:Envelope xmlns:soap=\"%s\"><soap:Body>%s</soap:Body></soap:Envelope>".formatted(SOAP11, body);
    }

    /**
     * A complete GetClassroom reply with classroom id 1 and name 1A; it is the reply that meets
     * the status, contains, xPath, regex and WSDL checks.
     */
    static final Response CLASSROOM = new Response(200, envelope11("<GetClassroomResponse xmlns=\"%s\">".formatted(Fixtures.NS)
            + "<classroom><id>1</id><name>1A</name></classroom></GetClassroomResponse>"));
    /**
     * The same reply without the name element, which makes the validPerWsdl check fail.
     */
    static final Response NAMELESS = new Response(200, envelope11("<GetClassroomResponse xmlns=\"%s\">".formatted(Fixtures.NS)
            + "<classroom><id>1</id></classroom></GetClassroomResponse>"));
    /**
     * A well-formed reply belonging to the ListClassrooms operation rather than GetClassroom, and
     * the WSDL check rejects it for the GetClassroom call.
     */
    static final Response LISTED = new Response(200, envelope11("<ListClassroomsResponse xmlns=\"%s\"/>".formatted(Fixtures.NS)));
    /**
     * A SOAP 1.1 fault with status 500 and faultcode soap:Client, used for the status, WSDL and
     * fault-code checks.
     */
    static final Response FAULT11 = new Response(500, envelope11("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>no</faultstring></soap:Fault>"));
    /**
     * A SOAP 1.2 fault with status 400 whose code sits in env:Code/env:Value as env:Sender, with
     * no faultstring.
     */
    static final Response FAULT12 = new Response(400, "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
            + "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code></env:Fault></env:Body></env:Envelope>");

    @TempDir
    static Path folder;

    static SoapCall call;

    /**
     * Order matters here: the server has to be running while WsdlService.download fetches the
     * WSDL, and it is stopped right after. It is not needed again, because check passes canned
     * responses straight to checkAssertion.
     */
    @BeforeAll
    static void getClassroomCall() throws Exception {
        Fx.start();
        var server = TestServer.start(0);
        var endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
        var project = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);
        WsdlService.download(project, null, endpoint, 10);
        server.stop(0);
        var stepPath = Fixtures.step(Fixtures.testCase(project, testCase -> testCase.setEndpoint(endpoint)),
                step -> step.setPayload(Fixtures.request11("GetClassroom", "<sch:id>1</sch:id>")));
        call = new SoapCall(stepPath);
        // Properties are applied once, before any test, so every check sees the resolved call.
        call.applyProperties();
    }

    /**
     * The return type is the boxed Boolean so that the null not-evaluable result can reach the
     * assertions.
     */
    static Boolean check(Type type, String value, String expression, Response response) {
        return SoapJob.checkAssertion(call, new Assertion(type, value, expression), response);
    }

    @Test
    void eachTypeChecksItsPartOfTheResponse() {
        // The spaces around 200 do not stop a match, so the expected status is compared without
        // surrounding whitespace.
        assertEquals(true, check(Type.httpStatus, " 200 ", "", CLASSROOM));
        // FAULT11 has status 500, so an expected 200 is unmet rather than unevaluable.
        assertEquals(false, check(Type.httpStatus, "200", "", FAULT11));
        assertEquals(true, check(Type.contains, "<name>1A</name>", "", CLASSROOM));
        assertEquals(false, check(Type.contains, "2B", "", CLASSROOM));
        // the soap prefix is the one the response declares
        assertEquals(true, check(Type.xPath, "1A", "/soap:Envelope/soap:Body/*/*/*[local-name()='name']", CLASSROOM));
        // The xPath finds the name 1A, which differs from the expected 2B, so the result is false.
        assertEquals(false, check(Type.xPath, "2B", "//*[local-name()='name']", CLASSROOM));
        // Regex assertions read their pattern from the expression; the value stays empty.
        assertEquals(true, check(Type.regex, "", "<id>\\d+</id>", CLASSROOM));
        assertEquals(false, check(Type.regex, "", "<id>[a-z]+</id>", CLASSROOM));
        assertEquals(true, check(Type.validPerWsdl, "", "", CLASSROOM));
        assertEquals(false, check(Type.validPerWsdl, "", "", NAMELESS));
        assertEquals(false, check(Type.validPerWsdl, "", "", LISTED));
        // A SOAP 1.1 fault passes the WSDL check even though it is not a GetClassroomResponse.
        assertEquals(true, check(Type.validPerWsdl, "", "", FAULT11));
        assertEquals(true, check(Type.notSoapFault, "", "", CLASSROOM));
        assertEquals(false, check(Type.notSoapFault, "", "", FAULT12));
        // The expected value is the fault code without its prefix: Client matches soap:Client
        // here, and Sender matches the SOAP 1.2 env:Sender two lines down.
        assertEquals(true, check(Type.soapFault, "Client", "", FAULT11));
        assertEquals(false, check(Type.soapFault, "Server", "", FAULT11));
        assertEquals(true, check(Type.soapFault, "Sender", "", FAULT12));
        // A reply with no fault makes a soapFault assertion false, not null.
        assertEquals(false, check(Type.soapFault, "", "", CLASSROOM));
    }

    @Test
    void anAssertionThatCannotBeEvaluatedIsNeitherMetNorUnmet() {
        // The status value ok is not a number, so the check cannot be made and null is returned.
        assertNull(check(Type.httpStatus, "ok", "", CLASSROOM));
        // The body is not XML, so the xPath cannot be evaluated.
        assertNull(check(Type.xPath, "1A", "//name", new Response(200, "not xml")));
        // A lone [ is not a valid regular expression.
        assertNull(check(Type.regex, "", "[", CLASSROOM));
        // An unclosed element cannot be parsed, so fault detection gives null instead of claiming
        // there is no fault.
        assertNull(check(Type.notSoapFault, "", "", new Response(200, "<a>")));
    }
}
