/*
 * Keeps one static stdout string; update sets a fixed not-available message.
 */
package model;

public class Print {
    private static String stdoutContent;
    private Print() {}
    public static void update() {
        stdoutContent = "print is not available";
    }

    public static String getStdoutContent() {
        return stdoutContent;
    }
}
