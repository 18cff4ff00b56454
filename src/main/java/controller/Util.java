package controller;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Const;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Util gives the code areas their syntax highlighting
 */
public class Util {
    private static final String[] GROUPS = {"INSTRUCTIONMAIN", "INSTRUCTIONOTHER", "KEYWORDASM", "KEYWORDC",
            "KEYWORDJAVA", "PAREN", "BRACE", "BRACKET", "SEMICOLON", "STRING", "COMMENT"};

    private Util() {}

    /**
     * Compute the style classes of a text: each match gets the lower-case name of its group
     * @param text the code
     * @param type file extension or compiler name that picks the language
     * @return style spans over the whole text
     */
    public static StyleSpans<Collection<String>> computeHighlighting(String text, String type) {
        // A null type becomes "null" through String.valueOf and gets PATTERN_NONE, as any unknown
        // extension does.
        Pattern pattern;
        switch (String.valueOf(type).toLowerCase()) {
            case "s":
            case "asm":
                pattern = Const.PATTERN_ASM;
                break;
            case "c":
            case "h":
            case "cc":
                pattern = Const.PATTERN_C;
                break;
            case "java":
                pattern = Const.PATTERN_JAVA;
                break;
            default:
                pattern = Const.PATTERN_NONE;
        }

        Matcher matcher = pattern.matcher(text);
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        int lastEnd = 0;
        while (matcher.find()) {
            String styleClass = null;
            for (String group : GROUPS) {
                // Matcher.group(name) throws IllegalArgumentException for a name the pattern
                // lacks, so the pattern is checked first. The first matching group in GROUPS order
                // wins.
                if (pattern.pattern().contains("(?<" + group + ">") && matcher.group(group) != null) {
                    styleClass = group.toLowerCase();
                    break;
                }
            }
            // The gap since the last match goes unstyled, so the spans cover every character of
            // the text.
            spansBuilder.add(Collections.emptyList(), matcher.start() - lastEnd);
            spansBuilder.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastEnd = matcher.end();
        }
        // This covers the tail after the last match. For empty text it is one span of length 0.
        spansBuilder.add(Collections.emptyList(), text.length() - lastEnd);
        return spansBuilder.create();
    }
}
