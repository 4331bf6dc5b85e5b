/*
 * Builds project trees on disk the way the program does. project writes project.yml through
 * ProjectRepository. testCase and step each create a folder through their service, read it back,
 * apply the caller's edit and write it. request assembles SOAP envelopes for the school service.
 * Each builder returns the yml path that the next one takes as its parent.
 */
package com.almenia.sopa;

import com.almenia.sopa.data.yaml.Endpoint;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.soap.SoapVersion;
import com.almenia.sopa.step.StepService;
import com.almenia.sopa.testcase.TestCaseService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Test projects, written through the program's own services.
 */
public final class Fixtures {

    /**
     * The namespace of the operation element in request envelopes.
     */
    public static final String NS = "http://sopa.school.example/school";

    private Fixtures() {}

    /** A project in folder, with one endpoint at a SOAP version, returning its project.yml. */
    public static Path project(Path folder, String endpoint, SoapVersion version) throws Exception {
        // The project is named after its folder and starts with no endpoints.
        var project = new Project(folder.getFileName().toString(), List.of());
        // A null endpoint leaves the project without any.
        if (endpoint != null) project.getEndpoints().put(endpoint, new Endpoint(version));
        ProjectRepository.initializeProject(folder, project);
        return folder.resolve("project.yml");
    }

    /** A new test case of the project, edited and saved, returning its testcase.yml. */
    public static Path testCase(Path projectPath, Consumer<TestCase> edit) throws Exception {
        TestCaseService.create(projectPath);
        // The new folder is taken to be the sibling testcase- folder with the highest index, e.g.
        // testcase-2 when testcase-1 already existed, so create is relied on to use that index.
        var testCasePath = projectPath.resolveSibling("testcase-"
                + Utils.highestIndexOf(projectPath.getParent(), "testcase")).resolve("testcase.yml");
        var testCase = TestCaseService.read(testCasePath);
        edit.accept(testCase);
        // The edit persists only because of this write; without it, the change lives only in
        // memory.
        TestCaseService.write(testCasePath, testCase);
        return testCasePath;
    }

    /** A new step of the test case, edited and saved, returning its step.yml. */
    public static Path step(Path testCasePath, Consumer<Step> edit) throws Exception {
        StepService.create(testCasePath);
        // Same lookup as for test cases, this time among the step- folders beside testcase.yml.
        var stepPath = testCasePath.resolveSibling("step-"
                + Utils.highestIndexOf(testCasePath.getParent(), "step")).resolve("step.yml");
        var step = StepService.read(stepPath);
        edit.accept(step);
        StepService.write(stepPath, step);
        return stepPath;
    }

    public static void properties(Path ymlPath, Map<String, String> properties) throws Exception {
        PropertiesRepository.store(PropertiesRepository.of(ymlPath), properties);
    }

    /** A SOAP envelope of the school service's operation, with the given children. */
    public static String request(String envelopeNs, String operation, String children) {
        // Only the sch prefix is declared, so unprefixed children land in no namespace; children
        // meant to be in NS need the sch prefix.
        return ("<soapenv:Envelope xmlns:soapenv=\"%s\"><soapenv:Body><sch:%s xmlns:sch=\"%s\">%s</sch:%s>"
                + "</soapenv:Body></soapenv:Envelope>").formatted(envelopeNs, operation, NS, children, operation);
    }

    public static String request11(String operation, String children) {
        // The SOAP 1.1 envelope namespace.
        return request("http://schemas.xmlsoap.org/soap/envelope/", operation, children);
    }
}
