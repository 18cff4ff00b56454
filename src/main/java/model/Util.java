package model;

/**
 * Util reads values out of GDB replies
 */
public class Util {
    private Util() {}

    /**
     * Find the first line of a reply that holds a marker
     * @param text GDB reply
     * @param marker text to look for, such as "0x"
     * @return the line holding the marker, or an empty string
     */
    public static String findMarker(String text, String marker) {
        for (String line : text.split("\\r?\\n")) {
            if (line.contains(marker)) return line;
        }
        return "";
    }

    /**
     * Read a hex number from a line, such as "$1 = 0x10440 &lt;main&gt;"
     * @param line line of a GDB reply
     * @param word position of the number among the line's words, counted from 1
     * @return the number
     */
    public static int extractHexInt(String line, int word) {
        // Words are split on whitespace: "$1 = 0x10440 <main>" with word 3 gives "0x10440".
        String hex = line.trim().split("\\s+")[word - 1];
        // The first two characters are taken as "0x". 0x10440 gives 66624, and the cast makes
        // 0xfffffffe -2.
        return (int) Long.parseLong(hex.substring(2), 16);
    }
}
