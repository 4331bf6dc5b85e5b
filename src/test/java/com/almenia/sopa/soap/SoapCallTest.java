/*
 * Checks SoapCall on its own, with no network. It covers placeholder substitution, where test case
 * values override project values and regex quantifiers are left untouched. It also covers endpoint
 * validation and the rule that a call needs an action or a body.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.Fixtures;
import com.almenia.sopa.Fx;
import com.almenia.sopa.data.yaml.Assertion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SoapCallTest {

    @TempDir
    Path folder;

    @Test
    void placeholdersTakeTheTestCaseValueOverTheProjectsAndKeepRegexQuantifiers() throws Exception {
        Fx.start();
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        // The header value is a placeholder too, so headers are resolved together with the
        // endpoint, payload and assertions.
        var testCase = Fixtures.testCase(project, edited -> edited.getHeaders().put("X-Token", "{token}"));
        var stepPath = Fixtures.step(testCase, step -> {
            step.setEndpoint("{host}/v12");
            step.setPayload("<id>{id}</id>");
            // {id} is replaced in both the value and the expression, while the quantifier {2,3}
            // has to stay as it is.
            step.getAssertions().add(new Assertion(Assertion.Type.regex, "{id}", "\\d{2,3}-{id}"));
        });
        // The token contains $ and a backslash, which have special meaning in a java.util.regex
        // replacement string; the assertion on headers expects them inserted literally.
        Fixtures.properties(project, Map.of("host", "http://localhost:1", "id", "1", "token", "$1\\"));
        // The test case's id=7 overrides the project's id=1, which is why the payload becomes
        // <id>7</id>.
        Fixtures.properties(testCase, Map.of("id", "7"));

        var call = new SoapCall(stepPath);
        call.applyProperties();
        assertEquals("http://localhost:1/v12", call.getEndpoint());
        assertEquals("<id>7</id>", call.payload);
        assertEquals(Map.of("X-Token", "$1\\"), call.headers);
        assertEquals("7", call.getAssertions().getFirst().getValue());
        assertEquals("\\d{2,3}-7", call.getAssertions().getFirst().getExpression());

        // Unlike {2,3}, a brace holding just a number is read as a placeholder, so {2} with no
        // properties fails with missing key 2.
        var missing = assertThrows(PropertyMissingException.class,
                () -> SoapCall.applyProperties("a{2}", Map.of()));
        assertEquals("2", missing.getMissingKey());
    }

    @Test
    void onlyHttpEndpointsWithAHostAreValid() throws Exception {
        // Spaces around the URL are accepted.
        SoapCall.validateEndpoint(" https://localhost/v11 ");
        // The cases are no scheme, a non-http scheme, no host and a space in the host; each
        // exception carries the endpoint exactly as it was given.
        for (var endpoint : List.of("localhost:8080/v11", "ftp://localhost/v11", "http:///v11", "http://local host/")) {
            assertEquals(endpoint, assertThrows(MalformedEndpointException.class,
                    () -> SoapCall.validateEndpoint(endpoint)).getEndpoint());
        }
    }

    @Test
    void aCallNeedsAnActionOrABody() throws Exception {
        var project = Fixtures.project(folder.resolve("school"), null, SoapVersion.ONE_ONE);
        var testCase = Fixtures.testCase(project, edited -> edited.setEndpoint("http://localhost:1/v11"));
        var stepPath = Fixtures.step(testCase, step -> step.setPayload(null));
        // a step.yml edited by hand, with the payload left empty
        Files.writeString(stepPath, Files.readString(stepPath) + "payload:\n");
        // The hand-edited file has an empty payload and the step has no action, so the constructor
        // refuses it.
        var missing = assertThrows(CallInitializationException.class, () -> new SoapCall(stepPath));
        assertEquals(CallInitializationException.MissingField.ActionAndBody, missing.getMissingField());
    }
}
