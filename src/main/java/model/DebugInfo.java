/*
 * Saves and restores a debugger setup as text. prelude clears the Array, List and Variable
 * registries and resets the display colours; then, when FileBrowser.hasRemoteDebugFile is set, it
 * reads FileBrowser.localTmpDebugFile to create variables, breakpoints, arrays and lists and to
 * set register formats. The file has five sections in a fixed order, each made of a '#' header
 * line, a count line, and that many entries. getCurrentDebugContent writes the same five sections
 * in the same order from the current state. The colour fields are static and shared with other
 * classes.
 */
package model;

import java.util.ArrayList;
import java.util.Scanner;

//Utility class for debug purposes
public class DebugInfo {

    public static String loadFileTextColor;
    public static String loadFileBgColor;
    public static String debugFileTextColor;
    public static String debugFileBgColor;

    /**
     * Reads one section header and its count. The header must be non-empty and start with '#', and
     * the next line must parse as an int. For example, "# Array:" followed by "2" returns 2, while
     * "two" raises a format error. The length is checked first so that charAt(0) is never called
     * on an empty line.
     */
    private static int getNumberOfEntries(Scanner s) throws Exception {
        String str = s.nextLine();
        if (str.length() == 0)
            throw new Exception("Debug file format error: empty line");
        if (str.charAt(0) != '#')
            throw new Exception("Debug file format error: cannot find the comment marker");
        String countLine = s.nextLine();
        try {
            return Integer.parseInt(countLine);
        } catch(Exception e) {
            throw new Exception("Debug file format error: not an integer number");
        }
    }

    /**
     * Breakpoints are not cleared here; when a breakpoint is read from the file, it is skipped if
     * BreakPoint.has already reports it.
     */
    public static void prelude() throws Exception {
        Array.clear();
        List.clear();
        Variable.clear();

        loadFileTextColor = "#FFFFFF";
        loadFileBgColor = "#009500";
        debugFileTextColor = "#FFFFFF";
        debugFileBgColor = "#b6672d";

        if (FileBrowser.hasRemoteDebugFile) {
            // When a debug file is present, the debug colours switch to the same colours used for
            // the load file.
            debugFileTextColor = "#FFFFFF";
            debugFileBgColor = "#009500";
            try (Scanner s = new Scanner(FileBrowser.localTmpDebugFile)) {
                int numberOfEntries;
                String line;
                String[] tokens;

                numberOfEntries = getNumberOfEntries(s);
                for (int i = 0; i < numberOfEntries; i++) {
                    line = s.nextLine();
                    // Reaching a '#' line inside a section means the count was larger than the
                    // number of entries, because the next header has been hit. An empty entry line
                    // makes charAt throw, and the catch below reports that failure by its message.
                    if (line.charAt(0) == '#')
                        throw new Exception(
                                "Debug file format error: number of variable entries does not match");
                    // Tokens are split on single spaces and any extra tokens are ignored; a line
                    // with fewer than two tokens throws an index error.
                    tokens = line.split(" "); //name, format
                    String varName = tokens[0];
                    String varFormat = tokens[1];

                    new Variable(varName, varFormat);
                }

                numberOfEntries = getNumberOfEntries(s);
                for (int i = 0; i < numberOfEntries; i++) {
                    line = s.nextLine();
                    if (line.charAt(0) == '#')
                        throw new Exception(
                                "Debug file format error: number of breakpoint entries does not match");
                    // Only the first token is kept as the label, so the entry "loop 12" becomes
                    // "loop".
                    line = line.split(" ")[0];
                    if (!BreakPoint.has(line))
                        new BreakPoint(line);
                }

                numberOfEntries = getNumberOfEntries(s);
		for (int i = 0; i < numberOfEntries; i++) {
		    line = s.nextLine();
		    if (line.charAt(0) == '#')
			throw new Exception(
				"Debug file format error: number of array entries does not match");
		    tokens = line.split(" "); //name, format, size
		    String arrayName = tokens[0];
		    String arrayFormat = tokens[1];
		    int arraySize = Integer.parseInt(tokens[2]);

		    new Array(arrayName, arrayFormat,arraySize);
		}

		numberOfEntries = getNumberOfEntries(s);
		for (int i = 0; i < numberOfEntries; i++) {
		    line = s.nextLine();
		    if (line.charAt(0) == '#')
			throw new Exception(
				"Debug file format error: number of list entries does not match");
		    tokens = line.split(" "); //name, follow link flag, number of fields
		    String listName = tokens[0];
		    // The flag is true only for the number 1; other numbers give false, and text that is
		    // not a number throws.
		    boolean listFollowLink = (Integer.parseInt(tokens[1]) == 1);
		    int listNumberOfField = Integer.parseInt(tokens[2]);
		    // Each list takes two lines: a header line, then a line of field formats. Only the
		    // first listNumberOfField tokens are used, so a count of 2 with "SI LINK SI" keeps
		    // "SI" and "LINK".
		    line = s.nextLine();
		    if (line.charAt(0) == '#')
			throw new Exception(
				"Debug file format error: number of list entries does not match");
		    tokens = line.split(" ");
		    ArrayList<String> listFormat = new ArrayList<>();
		    for (int t = 0; t < listNumberOfField; t++) {
			listFormat.add(tokens[t]);
		    }

		    new List(listName, listFollowLink, listFormat);
		    listFormat.clear();
		}

		numberOfEntries = getNumberOfEntries(s);
		for (int i = 0; i < numberOfEntries; i++) {
		    line = s.nextLine();
		    if (line.charAt(0) == '#')
			throw new Exception(
				"Debug file format error: number of register entries does not match");
		    tokens = line.split(" "); //name, format
		    String rName = tokens[0];
		    String rFormat = tokens[1];
		    // The register name must already be a key in Register.getRegisterList(). An unknown
		    // name yields null, and the setFormat call then throws, which is caught below.
		    Register.getRegisterList().get(rName).setFormat(rFormat);
		}
            } catch(Exception e) {
                // Any failure while reading is rethrown as a plain Exception that carries only the
                // original message, so callers see a single exception type.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Builds the debug file text section by section, each section with a header line, a count
     * line, and one line per entry.
     */
    public static String getCurrentDebugContent() {
        StringBuilder content = new StringBuilder();

        // variable
        content.append("# Variable:\n");
        content.append(Variable.size());
        content.append("\n");
        for (Variable v : Variable.getVariableList().values()) {
            content.append(String.format("%s %s\n", v.getVarName(), v.getVarFormat()));
        }
        // break point
        content.append("# Breakpoint:\n");
        content.append(BreakPoint.size());
        content.append("\n");
        for (String l : BreakPoint.getBreakPointList().keySet()) {
            content.append(l).append("\n");
        }
        // array
        content.append("# Array:\n");
        content.append(Array.size());
        content.append("\n");
        for (Array a : Array.getArrayList().values()) {
            content.append(String.format("%s %s %s\n", a.getArrayName(), a.getArrayFormat(), a.getSize()));
        }
        // list
        content.append("# List:\n");
        content.append(List.size());
        content.append("\n");
        for (List l : List.getListList().values()) {
            content.append(String.format("%s %s %s\n", l.getListName(), l.getFollowLink(), l.getNumberOfField()));
            content.append(l.getListFormat()).append("\n");
        }
        // register
        content.append("# Register:\n");
        // The count 14 is fixed: r0 to r10 make 11 entries, plus fp, ip and sp. Changing the
        // registers written below requires changing this number to match.
        content.append("14\n");
        for (int i = 0; i <= 10; i++) {
            content.append("r").append(i).append(" ")
                    .append(Register.getRegisterList().get("r" + i).getFormat()).append("\n");
        }
        content.append("fp").append(" ").append(Register.getRegisterList().get("fp").getFormat()).append("\n");
        content.append("ip").append(" ").append(Register.getRegisterList().get("ip").getFormat()).append("\n");
        content.append("sp").append(" ").append(Register.getRegisterList().get("sp").getFormat()).append("\n");

        return content.toString();
    }
}
