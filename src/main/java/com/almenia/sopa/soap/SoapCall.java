/*
 * Builds a SOAP call for one step file by layering the step, its test case and the project, then
 * fills {key} placeholders from merged properties. The constructor loads the three YAML sources,
 * picks endpoint and action with the step winning over the test case, merges headers and keeps
 * unresolved copies as templates. applyProperties must run before request, or placeholders are
 * sent as written. It rebuilds endpoint, payload, header values and assertions from the templates
 * and then checks the endpoint, so it can be run again.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.Assertion;
import com.almenia.sopa.data.yaml.Project;
import com.almenia.sopa.data.yaml.Step;
import com.almenia.sopa.data.yaml.TestCase;
import com.almenia.sopa.project.ProjectRepository;
import com.almenia.sopa.properties.PropertiesRepository;
import com.almenia.sopa.step.StepRepository;
import com.almenia.sopa.testcase.TestCaseRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapCall extends RawSoapCall {
    private static final Logger log = Logger.getLogger(SoapCall.class.getName());
    /**
     * Matches a braced key of at least one character, so "{}" stays as text; group 1 is the key.
     */
    protected static final Pattern PROP_PATTERN = Pattern.compile("\\{([^}]+)}");
    /**
     * Bodies of regex quantifiers such as 3, 2,5 or 2, which must survive substitution in regex
     * assertions.
     */
    private static final Pattern REGEX_QUANTIFIER = Pattern.compile("\\d+(,\\d*)?");
    protected String name;
    protected Path parentStepPath;
    protected Path testCasePath;
    protected Path projectPath;
    protected boolean active;
    protected Map<String, String> extractions;
    protected List<Assertion> assertions;
    protected Map<String, String> properties;

    /**
     * Unresolved values captured at construction; applyProperties always reads from these, so
     * repeated resolution never compounds.
     */
    private final String endpointTemplate;
    private final String payloadTemplate;
    private final Map<String, String> headerTemplates;
    private final List<Assertion> assertionTemplates;

    public SoapCall(Path stepPath) throws RepositoryException, CallInitializationException {
        log.info("Preparing call for step: %s".formatted(stepPath));

        Step step = StepRepository.get(stepPath);

        // The step file sits two levels below the test case folder, whose parent holds the
        // project: p/tc/steps/s.yml gives p/tc/testcase.yml and p/project.yml.
        var testCaseFolderPath = stepPath.getParent().getParent();
        testCasePath = testCaseFolderPath.resolve("testcase.yml");
        projectPath = testCaseFolderPath.getParent().resolve("project.yml");

        TestCase testcase = TestCaseRepository.get(testCasePath);
        Project project = ProjectRepository.get(projectPath);

        // Definir datos iniciales.
        name = step.getName();
        parentStepPath = stepPath;
        // A step runs only if both it and its test case are active.
        active = step.isActive() && testcase.isActive();
        payload = step.getPayload();
        extractions = step.getExtractions();

        // Preparar endpoint
        if (!testcase.getEndpoint().isBlank()) {
            endpoint = testcase.getEndpoint();
        }
        // The step endpoint overrides the test case one; if neither is set, the empty default from
        // RawSoapCall remains and fails below.
        if (!step.getEndpoint().isBlank()) {
            endpoint = step.getEndpoint();
        }
        if (endpoint.isBlank()) {
            throw new CallInitializationException("No endpoint set.",
                CallInitializationException.MissingField.Endpoint);
        }

        // Preparar versión de SOAP
        version = project.versionOf(endpoint);

        // Preparar acción SOAP
        if (!testcase.getAction().isBlank()) {
            action = testcase.getAction();
        }
        if (!step.getAction().isBlank()) {
            action = step.getAction();
        }
        // A blank action is allowed when there is a body, and an empty body when there is an
        // action; only both missing fails.
        if (action.isBlank() && (payload == null || payload.isBlank())) {
            throw new CallInitializationException("No action set and empty body.",
                CallInitializationException.MissingField.ActionAndBody);
        }

        // Preparar headers
        headers = new HashMap<>();
        // Later putAll calls win, so step headers override test case headers, which override
        // project headers.
        headers.putAll(project.getHeaders());
        headers.putAll(testcase.getHeaders());
        headers.putAll(step.getHeaders());

        this.endpointTemplate = endpoint;
        this.payloadTemplate = payload;
        this.headerTemplates = new HashMap<>(headers);
        this.assertionTemplates = new ArrayList<>(step.getAssertions());
        // Until applyProperties runs, assertions is the template list itself.
        this.assertions = assertionTemplates;
    }

    public void applyProperties() throws RepositoryException, PropertyMissingException, MalformedEndpointException {
        properties = PropertiesRepository.merged(projectPath, testCasePath);

        endpoint = applyProperties(endpointTemplate);
        payload = applyProperties(payloadTemplate);
        HashMap<String, String> resolvedHeaders = new HashMap<>();
        for (var entry : headerTemplates.entrySet()) {
            resolvedHeaders.put(entry.getKey(), applyProperties(entry.getValue()));
        }
        headers = resolvedHeaders;
        assertions = applyPropertiesToAssertions(assertionTemplates);

        // Validation checks the substituted endpoint, because a template such as {host}/ws only
        // becomes a URL after resolution.
        validateEndpoint(endpoint);
    }

    /**
     * Accepts only http or https URIs in any letter case with a non-blank host, ignoring
     * surrounding whitespace as request does. For example "localhost:8080/ws" parses with scheme
     * localhost and is rejected.
     */
    public static void validateEndpoint(String endpoint) throws MalformedEndpointException {
        URI uri;
        try {
            uri = new URI(endpoint.strip());
        } catch (URISyntaxException invalid) {
            throw new MalformedEndpointException(invalid.getMessage(), endpoint);
        }

        var scheme = uri.getScheme();

        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            throw new MalformedEndpointException("El esquema debe ser http o https.", endpoint);
        }

        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new MalformedEndpointException("No se ha indicado el servidor.", endpoint);
        }
    }

    private List<Assertion> applyPropertiesToAssertions(List<Assertion> stepAssertions)
            throws PropertyMissingException {
        var resolved = new ArrayList<Assertion>(stepAssertions.size());
        for (var assertion : stepAssertions) {
            // Only regex expressions keep quantifiers such as {3}; values and other expression
            // types substitute every braced group.
            boolean isRegex = assertion.getType() == Assertion.Type.regex;
            resolved.add(new Assertion(
                assertion.getType(),
                applyProperties(assertion.getValue()),
                applyProperties(assertion.getExpression(), isRegex)
            ));
        }
        return resolved;
    }

    private String applyProperties(String input) throws PropertyMissingException {
        return applyProperties(input, false);
    }

    private String applyProperties(String input, boolean keepQuantifiers)
            throws PropertyMissingException {
        return applyProperties(input, properties, keepQuantifiers);
    }

    public static String applyProperties(String input, Map<String, String> properties)
            throws PropertyMissingException {
        return applyProperties(input, properties, false);
    }

    /**
     * Works in a single pass, so substituted values are not rescanned, and quoteReplacement keeps
     * $ and backslashes literal. With host=srv and keepQuantifiers, "{host}/x{2}" gives
     * "srv/x{2}"; without it the key 2 is looked up and throws if unset.
     */
    private static String applyProperties(String input, Map<String, String> properties, boolean keepQuantifiers)
            throws PropertyMissingException {
        var matcher = PROP_PATTERN.matcher(input);
        var result = new StringBuilder();

        while (matcher.find()) {
            var key = matcher.group(1);

            if (keepQuantifiers && REGEX_QUANTIFIER.matcher(key).matches()) {
                // Copies the whole match, braces included, back unchanged.
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
                continue;
            }

            var value = properties.get(key);
            if (value == null) {
                throw new PropertyMissingException("Property not set.", key);
            }

            var replacement = Matcher.quoteReplacement(value);
            matcher.appendReplacement(result, replacement);
        }

        matcher.appendTail(result);
        return result.toString();
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return parentStepPath;
    }

    public boolean isActive() {
        return active;
    }

    public Path getTestCasePath() {
        return testCasePath;
    }

    public Path getProjectPath() {
        return projectPath;
    }

    public String getEndpointTemplate() {
        return endpointTemplate;
    }

    public Map<String, String> getExtractions() {
        return extractions;
    }

    /**
     * Resolved assertions after applyProperties, the template list before.
     */
    public List<Assertion> getAssertions() {
        return assertions;
    }

}
