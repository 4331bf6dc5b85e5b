/*
 * Runs the test SOAP server on a free port and talks to it over HTTP as a client would. It fetches
 * the WSDL on both version paths, makes create, update and delete calls whose ids build on each
 * other, and sends malformed or mismatched requests that must come back as faults with the right
 * status and version-specific code. Both tests share one server, and the first changes its data.
 */
package com.almenia.sopa.server;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestServerTest {

    /**
     * The envelope namespaces of SOAP 1.1 and SOAP 1.2.
     */
    static final String V11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String V12 = "http://www.w3.org/2003/05/soap-envelope";

    static HttpServer server;
    static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = TestServer.start(0);
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    static String envelope(String envelopeNs, String body) {
        return "<e:Envelope xmlns:e=\"%s\"><e:Body>%s</e:Body></e:Envelope>".formatted(envelopeNs, body);
    }

    static String op(String name, String children) {
        // Puts the operation in SchoolService.NS under the prefix s, so children must use s: too,
        // as the tests do.
        return "<s:%1$s xmlns:s=\"%2$s\">%3$s</s:%1$s>".formatted(name, SchoolService.NS, children);
    }

    static HttpResponse<String> post(String path, String contentType, String soapAction, String xml) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(xml));
        // null means no SOAPAction header at all, which is what SOAP 1.2 requests use.
        if (soapAction != null) request.header("SOAPAction", soapAction);
        try (var client = HttpClient.newHttpClient()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    static HttpResponse<String> soap11(String operation, String children) throws Exception {
        // SOAP 1.1 carries the action in the SOAPAction header and uses text/xml.
        return post("/v11", "text/xml; charset=utf-8", SchoolService.NS + "/" + operation,
                envelope(V11, op(operation, children)));
    }

    static HttpResponse<String> soap12(String operation, String children) throws Exception {
        // SOAP 1.2 carries the action as a parameter of the application/soap+xml content type and
        // sends no SOAPAction header.
        return post("/v12", "application/soap+xml; charset=utf-8; action=\"%s/%s\"".formatted(SchoolService.NS, operation),
                null, envelope(V12, op(operation, children)));
    }

    @Test
    void testServerServesTheSchoolServiceOverBothVersions() throws Exception {
        try (var client = HttpClient.newHttpClient()) {
            for (var path : new String[]{"/v11", "/v12"}) {
                var wsdl = client.send(HttpRequest.newBuilder(URI.create(base + path + "?wsdl")).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(200, wsdl.statusCode());
                // The WSDL address points back at the same base and path it was fetched from.
                assertTrue(wsdl.body().contains("location=\"" + base + path + "\""), wsdl.body());
            }
        }

        var list = soap12("ListClassrooms", "");
        assertEquals(200, list.statusCode());
        // The seed data has classrooms named 1A and 2B.
        assertTrue(list.body().contains("<name>1A</name>") && list.body().contains("<name>2B</name>"), list.body());
        assertTrue(soap11("GetClassroomAlumni", "<s:classroomId>1</s:classroomId>").body().contains("Elena"));

        // The calls below depend on each other: the test expects the new alumnus to get id 16,
        // then updates, deletes and looks up that same id.
        var created = soap11("CreateAlumnus", "<s:classroomId>2</s:classroomId><s:name>Radu</s:name><s:age>12</s:age>");
        assertTrue(created.body().contains("<id>16</id>"), created.body());
        var updated = soap12("UpdateAlumnus", "<s:id>16</s:id><s:classroomId>1</s:classroomId><s:name>Radu</s:name><s:age>13</s:age>");
        assertTrue(updated.body().contains("<age>13</age>"), updated.body());
        assertTrue(soap11("DeleteAlumnus", "<s:id>16</s:id>").body().contains("<deleted>true</deleted>"));
        assertTrue(soap11("GetAlumnus", "<s:id>16</s:id>").body().contains("Alumnus 16 not found"));

        // The test expects the new classroom to get id 3.
        assertTrue(soap11("CreateClassroom", "<s:name>3C</s:name>").body().contains("<id>3</id>"));
        assertTrue(soap12("UpdateClassroom", "<s:id>3</s:id><s:name>3D</s:name>").body().contains("<name>3D</name>"));
        assertTrue(soap12("DeleteClassroom", "<s:id>1</s:id>").body().contains("<deleted>true</deleted>"));
        // Deleting a classroom deletes its alumni.
        assertTrue(soap11("GetAlumnus", "<s:id>1</s:id>").body().contains("Alumnus 1 not found"));
        assertTrue(soap11("GetClassroom", "<s:id>3</s:id>").body().contains("<name>3D</name>"));
    }

    @Test
    void faultsCarryTheCodeAndStatusOfTheirVersion() throws Exception {
        // A SOAP 1.2 envelope sent as text/xml is refused with 415 and a 1.2 Sender code.
        var wrongType = post("/v12", "text/xml", null, envelope(V12, op("ListClassrooms", "")));
        assertEquals(415, wrongType.statusCode());
        assertTrue(wrongType.body().contains("<soap:Value>soap:Sender</soap:Value>"), wrongType.body());

        // On SOAP 1.1, an unknown operation is a soap:Client fault with status 500.
        var unknown = soap11("Expel", "");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("<faultcode>soap:Client</faultcode>") && unknown.body().contains("Unknown operation: Expel"));

        // On SOAP 1.2, a missing field gives status 400.
        var missing = soap12("GetClassroom", "");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("Missing element: id"), missing.body());

        var notANumber = soap11("GetClassroom", "<s:id>one</s:id>");
        assertTrue(notANumber.body().contains("Element id is not an integer: one"), notANumber.body());

        // A 1.2 envelope posted to the 1.1 path yields VersionMismatch together with an
        // upg:Upgrade element.
        var mismatch = post("/v11", "text/xml", SchoolService.NS + "/GetClassroom", envelope(V12, op("GetClassroom", "")));
        assertEquals(500, mismatch.statusCode());
        assertTrue(mismatch.body().contains("soap:VersionMismatch") && mismatch.body().contains("upg:Upgrade"), mismatch.body());

        // The SOAPAction names GetAlumnus while the body holds GetClassroom.
        var otherAction = post("/v11", "text/xml", SchoolService.NS + "/GetAlumnus", envelope(V11, op("GetClassroom", "<s:id>1</s:id>")));
        assertTrue(otherAction.body().contains("does not match body element"), otherAction.body());

        // Truncated XML sent with an empty SOAPAction.
        var malformed = post("/v11", "text/xml", "", "<e:Envelope");
        assertTrue(malformed.body().contains("Malformed XML"), malformed.body());
    }
}
