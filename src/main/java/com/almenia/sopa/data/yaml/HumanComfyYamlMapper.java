/*
 * Builds a fresh YAML mapper on each call, tuned for hand-readable files. Output uses block style
 * with two-space indents, list dashes indented under their key, plain scalars with minimal
 * quoting, numbers written unquoted and no leading document marker.
 */
package com.almenia.sopa.data.yaml;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.common.ScalarStyle;

import tools.jackson.dataformat.yaml.YAMLFactory;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

public class HumanComfyYamlMapper {
    public static YAMLMapper get() {
        DumpSettings dumpSettings = DumpSettings.builder()
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setDefaultScalarStyle(ScalarStyle.PLAIN)
                .setIndent(2)
                .setIndicatorIndent(2)
                .setIndentWithIndicator(true)
                .build();

        YAMLFactory yamlFactory = YAMLFactory.builder()
                .dumperOptions(dumpSettings)
                .enable(YAMLWriteFeature.MINIMIZE_QUOTES)
                .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
                .enable(YAMLWriteFeature.INDENT_ARRAYS_WITH_INDICATOR)
                .disable(YAMLWriteFeature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
                .build();

        // Leaving out nulls means unset optional fields, such as the dialog bounds in Config, do
        // not appear as keys.
        return YAMLMapper.builder(yamlFactory)
                .changeDefaultPropertyInclusion(incl -> incl
                        .withValueInclusion(JsonInclude.Include.NON_NULL))
                .build();
    }
}
