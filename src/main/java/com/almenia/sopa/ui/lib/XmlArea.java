package com.almenia.sopa.ui.lib;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.IndexRange;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputMap;
import org.fxmisc.wellbehaved.event.Nodes;

public class XmlArea extends CodeArea {

    /**
     * Alternatives are tried left to right at each position, so comments win over tags and
     * closing-tag names over element names.
     */
    private static final Pattern XML_PATTERN = Pattern.compile(
        "(?<COMMENT><!--.*?-->)"
            + "|(?<CLOSINGTAG>(?<=</)[a-zA-Z_:][\\w.\\-:]*)"
            + "|(?<ELEMENT>(?<=<)[a-zA-Z_:][\\w.\\-:]*)"
            + "|(?<ATTRIBUTE>[a-zA-Z_:][\\w.\\-:]*)(?=\\s*=)"
            + "|(?<ATTRVALUE>\"(?<VALUE1>[^\"]*)\"|'(?<VALUE2>[^']*)')"
            + "|(?<BODYVALUE>(?<=>)[^<]+(?=</))",
        Pattern.DOTALL
    );

    private static final String DEFAULT_TAB = "  ";

    /* the indent detected from the first XML set; null until then */
    private String tabString = null;

    public XmlArea() {
        getStyleClass().add("code-area");
        Nodes.addInputMap(this, InputMap.sequence(
            InputMap.consume(EventPattern.keyPressed(KeyCode.TAB), e -> insertTab()),
            InputMap.consume(EventPattern.keyPressed(KeyCode.TAB, KeyCombination.SHIFT_DOWN), e -> shiftLines(true))
        ));
        textProperty().addListener((observable, oldText, newText) -> {
            // The whole text is re-highlighted on every change; cost grows with document length.
            setStyleSpans(0, computeHighlighting(newText));
        });
    }

    /**
     * Computes syntax highlighting spans for the given text.
     * Handles XML elements, attributes, values, and comments.
     */
    private static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher matcher = XML_PATTERN.matcher(text);
        int lastKwEnd = 0;
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();

        while (matcher.find()) {
            // Unmatched text between matches gets an empty style so span lengths add up to the
            // text length.
            spansBuilder.add(Collections.emptyList(), matcher.start() - lastKwEnd);

            if (matcher.group("COMMENT") != null) {
                spansBuilder.add(Collections.singleton("xml-comment"), matcher.end() - matcher.start());
            } else if (matcher.group("CLOSINGTAG") != null) {
                spansBuilder.add(Collections.singleton("xml-element"), matcher.end() - matcher.start());
            } else if (matcher.group("ELEMENT") != null) {
                spansBuilder.add(Collections.singleton("xml-element"), matcher.end() - matcher.start());
            } else if (matcher.group("ATTRIBUTE") != null) {
                spansBuilder.add(Collections.singleton("xml-attribute"), matcher.end() - matcher.start());
            } else if (matcher.group("ATTRVALUE") != null) {
                int matchLength = matcher.end() - matcher.start();
                int openingQuoteLen = 1;
                int closingQuoteLen = 1;
                // Quotes stay unstyled; only the content between them is coloured, and an empty
                // value adds no content span.
                int contentLen = matchLength - openingQuoteLen - closingQuoteLen;

                spansBuilder.add(Collections.emptyList(), openingQuoteLen);
                if (contentLen > 0) {
                    spansBuilder.add(Collections.singleton("xml-value"), contentLen);
                }
                spansBuilder.add(Collections.emptyList(), closingQuoteLen);
            } else if (matcher.group("BODYVALUE") != null) {
                spansBuilder.add(Collections.singleton("xml-value"), matcher.end() - matcher.start());
            }

            lastKwEnd = matcher.end();
        }

        // The tail after the last match closes the spans; with no matches this is the whole text.
        spansBuilder.add(Collections.emptyList(), text.length() - lastKwEnd);
        return spansBuilder.create();
    }

    /** The indent inserted on Tab and stripped by Shift+Tab: the detected one, or two spaces before detection. */
    private String tab() {
        return tabString != null ? tabString : DEFAULT_TAB;
    }

    /** Tab: indents selected lines, or inserts one indent at the caret. */
    private void insertTab() {
        if (getSelection().getLength() == 0) {
            replaceSelection(tab());
        } else {
            shiftLines(false);
        }
    }

    /**
     * Indents ({@code deindent = false}) or dedents the whole lines the selection touches. The anchor and caret move
     * with their lines' text, so the same text stays selected afterwards.
     */
    private void shiftLines(boolean deindent) {
        String tab = tab();
        String text = getText();
        IndexRange selection = getSelection();
        int start = selection.getStart();
        int end = selection.getEnd();
        // Example: "a\nb\n" selected fully ends on the newline, so only lines a and b shift, not
        // the empty third line.
        if (end > start && text.charAt(end - 1) == '\n') {
            end = end - 1; // a selection ending exactly at a line start doesn't drag that line along
        }
        // With start 0, lastIndexOf at -1 returns -1, making blockStart 0.
        int blockStart = text.lastIndexOf('\n', start - 1) + 1;
        int blockEnd = text.indexOf('\n', end);
        if (blockEnd < 0) {
            blockEnd = text.length();
        }

        int anchor = getAnchor();
        int caret = getCaretPosition();
        int newAnchor = anchor;
        int newCaret = caret;
        StringBuilder result = new StringBuilder();
        int lineStart = blockStart;
        // Limit -1 keeps a trailing empty line so the rebuilt block has as many lines as the
        // original.
        for (String line : text.substring(blockStart, blockEnd).split("\n", -1)) {
            if (lineStart > blockStart) {
                result.append('\n');
            }
            if (deindent) {
                int removed = leadingIndent(line, tab.length());
                // A position is pulled back only by the indent removed before it on its own line,
                // never past the line start.
                newAnchor -= Math.clamp(anchor - lineStart, 0, removed);
                newCaret -= Math.clamp(caret - lineStart, 0, removed);
                result.append(line, removed, line.length());
            } else {
                // A position exactly at a line start stays put, so a selection starting there
                // grows to include the new indent.
                if (anchor > lineStart) { newAnchor += tab.length(); }
                if (caret > lineStart) { newCaret += tab.length(); }
                result.append(tab).append(line);
            }
            // Plus one for the newline the split removed.
            lineStart += line.length() + 1;
        }

        replaceText(blockStart, blockEnd, result.toString());
        selectRange(newAnchor, newCaret);
    }

    /** The length of the leading tab/space run, capped at one tab's width so dedent never eats past the indent. */
    private static int leadingIndent(String line, int max) {
        int n = 0;
        // Tabs and spaces each count as one character, so a dedent removes at most tab-length
        // characters of mixed whitespace.
        while (n < max && n < line.length() && (line.charAt(n) == ' ' || line.charAt(n) == '\t')) {
            n++;
        }
        return n;
    }

    public void setXml(String xml) {
        // The indent is detected only from the first XML set.
        if (tabString == null) {
            // Later calls keep the first indent even if a different document is set.
            tabString = detectIndent(xml);
        }
        replaceText(xml != null ? xml : "");
        // Puts the caret at the end of the new text.
        moveTo(getLength());
    }

    /** The indent of the first tag after the first line, or two spaces when its line has no whitespace-only indent. */
    private static String detectIndent(String xml) {
        if (xml == null) {
            return DEFAULT_TAB;
        }
        int newline = xml.indexOf('\n');
        if (newline < 0) {
            return DEFAULT_TAB;
        }
        int tag = xml.indexOf('<', newline + 1);
        if (tag < 0) {
            return DEFAULT_TAB;
        }
        String indent = xml.substring(xml.lastIndexOf('\n', tag) + 1, tag);
        // Non-whitespace before the tag, or no indent at all, falls back to two spaces.
        return indent.isEmpty() || !indent.isBlank() ? DEFAULT_TAB : indent;
    }
}
