/*
 * Converts settings and data objects to and from YAML text through one shared mapper, using a
 * header comment line as a type tag. Each writer prepends its header and a newline. Each typed
 * reader returns null without parsing unless the text starts with the matching header, and parser
 * errors surface as JacksonException. toMap and toYaml(header, map) handle untyped content, and
 * sameContent compares objects by their tree form.
 */
package com.almenia.sopa.data.yaml;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.yaml.YAMLMapper;

public class Yaml {
    private static final YAMLMapper mapper = HumanComfyYamlMapper.get();

    /**
     * The header is a YAML comment, so after the prefix check the parser skips it and maps the
     * rest.
     */
    public static Project toProject(String value) throws JacksonException {
        if(!value.startsWith("# com.almenia.sopa.Project")) {
            return null;
        }
        return mapper.readValue(value, Project.class);
    }

    public static TestCase toTestCase(String value) throws JacksonException {
        if(!value.startsWith("# com.almenia.sopa.TestCase")) {
            return null;
        }
        return mapper.readValue(value, TestCase.class);
    }

    public static Step toStep(String value) throws JacksonException {
        if(!value.startsWith("# com.almenia.sopa.Step")) {
            return null;
        }
        return mapper.readValue(value, Step.class);
    }

    public static Config toConfig(String value) throws JacksonException {
        if(!value.startsWith(Config.HEADER)) {
            return null;
        }
        return mapper.readValue(value, Config.class);
    }


    public static CallLog toResponse(String value) throws JacksonException {
        if(!value.startsWith("# com.almenia.sopa.CallLog")) {
            return null;
        }
        return mapper.readValue(value, CallLog.class);
    }


    public static String toYaml(Project project) {
        return "# com.almenia.sopa.Project" + "\n" + mapper.writeValueAsString(project);
    }

    public static String toYaml(TestCase testCase) {
        return "# com.almenia.sopa.TestCase" + "\n" + mapper.writeValueAsString(testCase);
    }

    public static String toYaml(Step step) {
        return "# com.almenia.sopa.Step" + "\n" + mapper.writeValueAsString(step);
    }

    public static String toYaml(Config config) {
        return Config.HEADER + "\n" + mapper.writeValueAsString(config);
    }

    /**
     * No header check happens here. An empty document reads as null and is replaced by an empty
     * map, so callers never get null.
     */
    public static Map<String, Object> toMap(String value) throws JacksonException {
        LinkedHashMap<String, Object> map = mapper.readValue(value, LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static String toYaml(String header, Map<String, Object> map) {
        return header + "\n" + mapper.writeValueAsString(map);
    }

    /**
     * Both values become trees through the same mapper, so two objects count as equal when they
     * serialize to the same structure, whatever their identity.
     */
    public static boolean sameContent(Object a, Object b) {
        return mapper.valueToTree(a).equals(mapper.valueToTree(b));
    }

    public static String toYaml(CallLog callLog) {
        return "# com.almenia.sopa.CallLog" + "\n" + mapper.writeValueAsString(callLog);
    }
}
