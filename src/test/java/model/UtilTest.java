/*
 * Checks that Util.findMarker returns the line holding the marker and extractHexInt reads its
 * third word as hex.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Reading addresses out of GDB's replies, as Memory.prelude does
 */
class UtilTest {

    @Test
    void addressIsTheThirdWordOfTheLineWithTheMarker() {
        String main = "p/a &main\n$1 = 0x10440 <main>\n";
        assertEquals(0x10440, Util.extractHexInt(Util.findMarker(main, "0x"), 3));
        assertEquals(0x40800830, Util.extractHexInt(Util.findMarker("p/x $sp\r\n$2 = 0x40800830\r\n", "0x"), 3));
        // As a Java literal 0xbefff000 is a negative int, so this covers an address with its top
        // bit set.
        assertEquals(0xbefff000, Util.extractHexInt(Util.findMarker("$3 = 0xbefff000\n", "0x"), 3));
    }

    @Test
    void noMarkerGivesAnEmptyLine() {
        // With no "0x" anywhere, the result is an empty string.
        assertEquals("", Util.findMarker("No symbol \"Stop\" in current context.\n", "0x"));
    }
}
