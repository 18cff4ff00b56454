package model;

import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

public class Instruction {
    public static String currInstr = null, prevInstr = null;
    public static String currInstrTranslate = null, prevInstrTranslate = null;

    public static String currentFileName = "";
    public static int currentLineNumber;
    public static boolean switchedToNewListFile = false, sourceFileUpdated = false;
    public static boolean showBanner = true;

    private static String listCode = null;

    public static void update(){
        // update current instruction in instruction panel (register mode)
        Comm.sendCommand("x/i $pc");
        String tmp = Comm.getResult();
        // Keep only the text after the first colon, which drops the address prefix. For example
        // "0x10074 <main+8>:\tmov r0, #1" becomes "mov r0, #1" once trimmed and its tabs are
        // replaced.
        tmp = tmp.substring(tmp.indexOf(':') + 1);
        String currInstrTranslate = tmp.trim().replaceAll("\t", " ");

        // update current line number in sourcefile panel (interactive mode)
        Comm.sendCommand("frame");
        tmp = Comm.getResult();
        String[] lines = tmp.split("\\r?\\n");
        // Where there is no source line, as in a library function, the frame stands for it and the list stays
        String currInstr = lines[lines.length - 1].replace("#0", "").trim();
        switchedToNewListFile = false;
        if (lines.length > 2) {
            String lineNode = lines[2];
            Instruction.currentLineNumber = Integer.parseInt(lineNode.substring(0, lineNode.indexOf("\t")).trim());
            currInstr = tmp.substring(tmp.indexOf("\t") + 1);
            currInstr = currInstr.trim().replaceAll("\t", " ");

            // update the current sourcecode file, only if it is inconsistent with the code file in list panel
            String fileNode = lines[1];
            // The path lies between " at " and the first colon. The leading space left by the +3
            // is trimmed on the next line.
            fileNode = fileNode.substring(fileNode.indexOf(" at ") + 3, fileNode.indexOf(":"));
            String name = FilenameUtils.getName(fileNode.trim());
            // The listing is fetched again only when the file name changes, so listCode always
            // belongs to currentFileName.
            if(!name.equals(currentFileName)){
                Comm.sendCommand("list");
                listCode = Comm.getResult();
                currentFileName = name;
                switchedToNewListFile = true;
            }else {
                switchedToNewListFile = false;
            }
        }

        // The previous values must be saved before the current ones are overwritten, or prev would
        // equal curr.
        Instruction.prevInstr = Instruction.currInstr;
        Instruction.prevInstrTranslate = Instruction.currInstrTranslate;
        Instruction.currInstr = currInstr;
        Instruction.currInstrTranslate = currInstrTranslate;
    }

    public static void clear(){
        currInstr = "";
        prevInstr = "";
        currInstrTranslate = "";
        prevInstrTranslate = "";
        currentFileName = "";
    }

    public static String getListCode() {  // the code here are just remove the line number
        // Code node in list node
        /* sample output:
---------------------------------------------
(2)	/path/to/loop.c
(gdb) list
1	1 int main(){
---------------------------------------------
         * */

        StringBuilder res = new StringBuilder();
        // Needs update to have fetched a listing at least once, because listCode is null until
        // then.
        String lines[] = listCode.split("\\r?\\n");
        // Skip the first line of the listing, then cut each line up to its first tab to remove the
        // line number.
        for(String line: Arrays.copyOfRange(lines, 1, lines.length)){
            line = line.substring(line.indexOf('\t') + 1);
            line = line.replaceAll("\t", "  ");
            res.append(line).append('\n');
        }
        return res.toString();

    }
}
