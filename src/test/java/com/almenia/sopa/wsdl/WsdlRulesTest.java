/*
 * Downloads the WSDL of a local TestServer's SOAP 1.1 endpoint and checks the parsed actions, the
 * SOAP 1.2 sample generated for each action, and response validation. Every operation is sent over
 * HTTP with a real request and must validate cleanly. The first response is then reused as a wrong
 * answer to GetClassroom, and the test checks the first error reported under each SOAP version.
 */
package com.almenia.sopa.wsdl;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.soap.SoapVersion;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WsdlRulesTest {

    @TempDir
    Path folder;

    /** A request of each operation with real ids, the deletes last. */
    static final List<List<String>> REQUESTS = List.of(
            List.of("ListClassrooms", ""),
            List.of("GetClassroom", "<sch:id>1</sch:id>"),
            List.of("CreateClassroom", "<sch:name>3C</sch:name>"),
            List.of("UpdateClassroom", "<sch:id>3</sch:id><sch:name>3D</sch:name>"),
            List.of("GetClassroomAlumni", "<sch:classroomId>1</sch:classroomId>"),
            List.of("GetAlumnus", "<sch:id>1</sch:id>"),
            List.of("CreateAlumnus", "<sch:classroomId>3</sch:classroomId><sch:name>Radu</sch:name><sch:age>9</sch:age>"),
            List.of("UpdateAlumnus", "<sch:id>1</sch:id><sch:classroomId>2</sch:classroomId><sch:name>Ana</sch:name><sch:age>11</sch:age>"),
            List.of("DeleteAlumnus", "<sch:id>2</sch:id>"),
            List.of("DeleteClassroom", "<sch:id>3</sch:id>"));

    @Test
    void theWsdlListsItsActionsMakesSamplesAndValidatesEachRealResponse() throws Exception {
        Fx.start();
        var server = TestServer.start(0);
        var endpoint = "http://localhost:%d/v11".formatted(server.getAddress().getPort());
        var project = Fixtures.project(folder.resolve("school"), endpoint, SoapVersion.ONE_ONE);
        WsdlService.download(project, null, endpoint, 10);

        var actions = WsdlService.getActions(project, endpoint);
        assertEquals(10, actions.size());
        // The first action is CreateAlumnus, which is not the first of REQUESTS. Its SOAPAction is
        // the namespace plus the name, and its element is a QName in the same namespace.
        assertEquals(new WsdlService.Action("CreateAlumnus", Fixtures.NS + "/CreateAlumnus", new QName(Fixtures.NS, "CreateAlumnus")),
                actions.getFirst());
        var wsdl = WsdlService.read(project, endpoint);
        for (var action : actions) {
            // Samples are asked for in SOAP 1.2 although the project is 1.1, so the envelope must
            // use the 1.2 namespace and the operation element must declare its own namespace.
            var sample = WsdlService.generateExample(wsdl, action.object(), SoapVersion.ONE_TWO);
            assertTrue(sample.startsWith("<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">")
                    && sample.contains(":" + action.name() + " xmlns:"), sample);
        }

        try (var client = HttpClient.newHttpClient()) {
            String listResponse = null;
            for (var operation : REQUESTS) {
                var request = Fixtures.request11(operation.get(0), operation.get(1));
                // Sent as SOAP 1.1: a text/xml content type and a SOAPAction header built like the
                // actions' SOAPAction.
                var response = client.send(HttpRequest.newBuilder(URI.create(endpoint))
                        .header("Content-Type", "text/xml").header("SOAPAction", Fixtures.NS + "/" + operation.get(0))
                        .POST(HttpRequest.BodyPublishers.ofString(request)).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode(), response.body());
                // Each real response must produce an empty error list against the WSDL.
                assertEquals(List.of(), WsdlValidations.responseErrors(project, endpoint, SoapVersion.ONE_ONE, request, response.body()));
                // Keeps only the first body, the ListClassrooms response, for use as a mismatched
                // answer later.
                if (listResponse == null) listResponse = response.body();
            }
            var getRequest = Fixtures.request11("GetClassroom", "<sch:id>1</sch:id>");
            // Under 1.1 the envelope passes, and the first error is about what the WSDL declares
            // for GetClassroom's response.
            assertTrue(WsdlValidations.responseErrors(project, endpoint, SoapVersion.ONE_ONE, getRequest, listResponse)
                    .getFirst().startsWith("El WSDL declara"));
            // Under 1.2 the same 1.1 envelope fails on its root first, before the body is looked
            // at.
            assertTrue(WsdlValidations.responseErrors(project, endpoint, SoapVersion.ONE_TWO, getRequest, listResponse)
                    .getFirst().startsWith("La raíz es"));
        }
        server.stop(0);
    }
}
