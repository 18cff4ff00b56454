/*
 * Checks Util.computeHighlighting by flattening its spans into "class:text" strings and comparing
 * them with expected lists. The type argument picks the rules: "s" and "asm" highlight alike, "c"
 * and "h" alike, "java" adds its own keywords, and "txt" marks only strings and comments.
 */
package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;

import org.fxmisc.richtext.model.StyleSpan;
import org.junit.jupiter.api.Test;

/**
 * Syntax highlighting of the code areas
 */
class UtilTest {

    /** The style classes of each span, as "class:text" */
    private static ArrayList<String> styled(String text, String type) {
        ArrayList<String> found = new ArrayList<>();
        // Running offset into text; each span's length moves it forward, so a span's text is the
        // slice from here.
        int position = 0;
        for (StyleSpan<Collection<String>> span : Util.computeHighlighting(text, type)) {
            // Unstyled spans are skipped but still advance position, and only a span's first style
            // class is recorded.
            if (!span.getStyle().isEmpty()) {
                found.add(span.getStyle().iterator().next() + ":" + text.substring(position, position + span.getLength()));
            }
            position += span.getLength();
        }
        // The spans must cover the text exactly, with no gap or overrun.
        assertEquals(text.length(), position);
        return found;
    }

    @Test
    void assemblyGetsInstructionLabelAndCommentClasses() {
        // The label "main" gets keywordasm, mov and lsl get different instruction classes, and
        // registers and immediates stay unstyled.
        assertEquals(java.util.List.of("keywordasm:main", "instructionmain:mov", "instructionother:lsl", "comment:// five"),
                styled("main: mov r0, #5\n lsl r0, r0 // five", "s"));
        assertEquals(styled("mov r0, #5", "s"), styled("mov r0, #5", "asm"));
    }

    @Test
    void typePicksTheLanguage() {
        String text = "int main() { return 0; } class";
        assertEquals(java.util.List.of("keywordc:int", "paren:()", "brace:{", "keywordc:return",
                "semicolon:;", "brace:}"), styled(text, "c"));
        assertEquals(styled(text, "c"), styled(text, "h"));
        assertTrue(styled(text, "java").contains("keywordjava:class"));
        assertFalse(styled(text, "c").contains("keywordjava:class"));
        // Under "txt" the bare mov and the int inside the comment get no class.
        assertEquals(java.util.List.of("string:\"mov\"", "comment:/* int */"), styled("mov \"mov\" /* int */", "txt"));
    }
}
