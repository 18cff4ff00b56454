/*
 * Mirrors a program's code and data segments, read through GDB, as per-byte hex strings and
 * renders them into one read-only styled text area. prelude must run first: it asks GDB for the
 * segment bounds and the stack pointer, sizes the byte arrays and creates the text area. update
 * then re-reads both segments, and getPrettyPrint or updatePrettyPrint lay them out sixteen bytes
 * per row, colouring bytes by the pc and by change. Each render copies the current bytes into the
 * old arrays, so red marks bytes changed since the previous render.
 */
package model;

import java.io.BufferedReader;
import java.io.StringReader;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

public class Memory {
    /**
     * Segment bounds set in prelude: main starts the code segment and CodeEnd ends it, while
     * DataStart to DataEnd bounds the data segment.
     */
    private static int prog_mainAddr;
    private static int prog_StopAddr;
    private static int prog_CodeEndAddr;
    private static int prog_DataStartAddr;
    private static int prog_DataEndAddr;
    /**
     * Stack pointer value taken at prelude time and returned by getMem_EndAddr.
     */
    private static int mem_EndAddr;

    // Byte contents of the code and data segments, current and previous snapshot
    private static StringBuffer[] codeMem;
    private static StringBuffer[] codeMemOld;
    private static StringBuffer[] dataMem;
    private static StringBuffer[] dataMemOld;


    /**
     * One text area reused by every render; vsPane wraps it and is what getPrettyPrint returns.
     */
    private static InlineCssTextArea memory;
    private static VirtualizedScrollPane<InlineCssTextArea> vsPane;

    /**
     * Queries each symbol address with GDB's p/a and takes the hex number after the first 0x in
     * the reply. A reply containing no symbol for Stop, CodeEnd, DataStart or DataEnd aborts with
     * an exception naming that symbol; main is not checked this way.
     */
    public static void prelude() throws Exception {

        Comm.sendCommand("p/a &main");
        prog_mainAddr = Util.extractHexInt(Util.findMarker(Comm.getResult(), "0x"), 3);

        Comm.sendCommand("p/a &Stop");
        String str = Comm.getResult();
        if (str.toLowerCase().contains("no symbol")) {
            throw new Exception("\"Stop\" has not been defined!");
        } else {
            prog_StopAddr = Util.extractHexInt(Util.findMarker(str, "0x"), 3);
        }
        Comm.sendCommand("p/a &CodeEnd");
        str = Comm.getResult();
        if (str.toLowerCase().contains("no symbol")) {
            throw new Exception("\"CodeEnd\" has not been defined!");
        } else {
            prog_CodeEndAddr = Util.extractHexInt(Util.findMarker(str, "0x"), 3);
        }
        Comm.sendCommand("p/a &DataStart");
        str = Comm.getResult();
        if (str.toLowerCase().contains("no symbol")) {
            throw new Exception("\"DataStart\" has not been defined!");
        } else {
            prog_DataStartAddr = Util.extractHexInt(Util.findMarker(str, "0x"), 3);
        }
        Comm.sendCommand("p/a &DataEnd");
        str = Comm.getResult();
        if (str.toLowerCase().contains("no symbol")) {
            throw new Exception("\"DataEnd\" has not been defined!");
        } else {
            prog_DataEndAddr = Util.extractHexInt(Util.findMarker(str, "0x"), 3);
        }

        Comm.sendCommand("p/x $sp");
        mem_EndAddr = Util.extractHexInt(Util.findMarker(Comm.getResult(), "0x"), 3);

        // Rounds the code byte count up to whole 4-byte words: main 0x100 and CodeEnd 0x10a give
        // 10 bytes, 10 % 4 = 2, so (10/4 + 1) * 4 = 12 slots, while an exact multiple such as 12
        // is kept. codeRange records the size for every later loop.
        if((prog_CodeEndAddr - prog_mainAddr) % 4 != 0) {
            codeMem = new StringBuffer[codeRange = ((prog_CodeEndAddr - prog_mainAddr)/4 + 1)*4];
            codeMemOld = new StringBuffer[((prog_CodeEndAddr - prog_mainAddr)/4 + 1)*4];
        } else {
            codeMem = new StringBuffer[codeRange = prog_CodeEndAddr - prog_mainAddr];
            codeMemOld = new StringBuffer[prog_CodeEndAddr - prog_mainAddr];
        }

        // Each slot holds one byte as two hex characters; slots start empty, which the render
        // loops handle by drawing black.
        for (int i=0;i<codeRange;i++) {
            codeMem[i] = new StringBuffer(2);
            codeMemOld[i] = new StringBuffer(2);
        }


        // Same rounding for the data segment, with dataRange recording its size.
        if((prog_DataEndAddr - prog_DataStartAddr) % 4 != 0) {
            dataMem = new StringBuffer[dataRange = ((prog_DataEndAddr - prog_DataStartAddr)/4 + 1)*4];
            dataMemOld = new StringBuffer[((prog_DataEndAddr - prog_DataStartAddr)/4 + 1)*4];
        } else {
            dataMem = new StringBuffer[dataRange = prog_DataEndAddr - prog_DataStartAddr];
            dataMemOld = new StringBuffer[prog_DataEndAddr - prog_DataStartAddr];
        }
        for (int i=0;i<dataRange;i++) {
            dataMem[i] = new StringBuffer(2);
            dataMemOld[i] = new StringBuffer(2);
        }

        memory = new InlineCssTextArea("");
        vsPane = new VirtualizedScrollPane<>(memory);
    }

    /**
     * Empties every slot in the current and old arrays without reallocating, so prelude must have
     * run. On the next render the empty old slots make charAt throw, and those bytes are drawn
     * black rather than red.
     */
    public static void cleanMem() {
        for (int i=0;i<codeRange;i++) {
            codeMem[i].setLength(0);
            codeMemOld[i].setLength(0);
        }

        for (int i=0;i<dataRange;i++) {
            dataMem[i].setLength(0);
            dataMemOld[i].setLength(0);
        }
    }

    public static int getMem_EndAddr() {
        return mem_EndAddr;
    }
    /**
     * Slot counts of the code and data arrays, set in prelude and bounding every loop over them.
     */
    private static int codeRange;
    private static int dataRange;

    /**
     * Refreshes both arrays from GDB; any failure is rethrown as a new Exception with the same
     * message and the original as cause.
     */
    public static void update() throws Exception {
        String command = "";
        String response = "";
        int pos1 = 0;
        int pos2 = 0;
        int i = 0;
        try {
            //divide by 4, because all addresses have a step 4 byte
            command = String.format("x/%dxw %d", (prog_CodeEndAddr - prog_mainAddr)/4 + 1, prog_mainAddr);
            // Requests one word more than the whole words in range, e.g. 12 bytes asks for 4
            // words, 16 bytes; the i < codeMem.length guard below drops bytes past the array.
            Comm.sendCommand(command);
            response = Comm.getResult();
            String line = null;
            BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
            // The first line of the reply is read and discarded before word parsing starts.
            bufferedReader.readLine();
            while ((line = bufferedReader.readLine()) != null) {
                int z = 0;
                pos1 = 0;
                pos2 = 0;
                int j;
                // Each remaining line is parsed as four words. Searching for 0x from pos1 + 4
                // steps past the match for the previous word, and for the first word past any 0x
                // at position 0.
                for (z = 0; z < 4; z++) {
                    pos1 = pos2;
                    pos2 = line.indexOf("0x", pos1 + 4);

                    // Walks the word's digit pairs from last to first, so 0x12345678 stores 78,
                    // 56, 34, 12 into consecutive slots; positions pos2 + 2 to pos2 + 10 must hold
                    // eight hex digits.
                    for (j = pos2 + 8; j >= pos2 + 2; j -= 2) {
                        if (i < codeMem.length) {
                            codeMem[i++].replace(0, 2, line.substring(j, j + 2));
                        }
                    }
                }
            }

            pos1 = 0;
            pos2 = 0;
            i = 0;

            // Same request and byte-reversing parse as for code, over DataStart to DataEnd, after
            // resetting i to fill dataMem from slot 0.
            command = String.format("x/%dxw %d", (prog_DataEndAddr - prog_DataStartAddr)/4 + 1, prog_DataStartAddr);
            Comm.sendCommand(command);
            response = Comm.getResult();
            line = null;
            bufferedReader = new BufferedReader(new StringReader(response));
            bufferedReader.readLine();
            while ((line = bufferedReader.readLine()) != null) {
                int z = 0;
                pos1 = 0;
                pos2 = 0;
                int j;
                for (z = 0; z < 4; z++) {
                    pos1 = pos2;
                    pos2 = line.indexOf("0x", pos1 + 4);

                    for (j = pos2 + 8; j >= pos2 + 2; j -= 2) {
                        if (i < dataMem.length) {
                            dataMem[i++].replace(0, 2, line.substring(j, j + 2));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage(),ex);
        }
    }

    /**
     * Rebuilds the text area from the arrays and returns the shared pane. A row starts with an
     * 8-character label such as 0x00100: and then sixteen 3-character entries (two digits and a
     * space), so top is the column where the next byte's style range starts, e.g. the second byte
     * at 8 + 3 = 11.
     */
    public static VirtualizedScrollPane<InlineCssTextArea> getPrettyPrint() {
        int paragraph = 0;
        memory.clear();
        memory.setStyle("-fx-font-family: monospaced;");
        memory.setEditable(false);

        // paragraph counts the lines appended so each whole-line style targets the line just
        // written.
        memory.appendText("        0  1  2  3  4  5  6  7  8  9  a  b  c  d  e  f\n");
        memory.setStyle(paragraph, "-fx-fill: DARKCYAN; user-select: none;");
        paragraph++;
        memory.appendText("-------------------------------------------------------\n");
        memory.setStyle(paragraph, "-fx-fill: MAGENTA;");
        paragraph++;
        memory.appendText("Code segment\n");
        memory.setStyle(paragraph, "-fx-fill: BROWN;");
        paragraph++;
        int cnt = 0;
        int top = 0;
        for (int i=0;i<codeRange;i++) {
            if (cnt == 0) {
                memory.appendText(String.format("0x%05x:", i + prog_mainAddr));
                memory.setStyle(paragraph, top, top+8, "-fx-fill: DARKCYAN;");
                top+=8;
            }
            memory.appendText(codeMem[i].toString()+" ");
            try {
                // Bytes pc to pc + 3, the word at pc, are blue; otherwise a byte differing from
                // its old copy is red. If the pc lookup or charAt throws, as on an empty old slot,
                // the byte is black.
                if (i + prog_mainAddr <= Register.getRegisterList().get("pc").getValue() + 3 && i + prog_mainAddr >= Register.getRegisterList().get("pc").getValue()) {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLUE;");
                } else {
                    if (codeMem[i].charAt(0) == codeMemOld[i].charAt(0) && codeMem[i].charAt(1) == codeMemOld[i].charAt(1)) {
                        memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLACK;");
                    } else {
                        memory.setStyle(paragraph, top, top + 2, "-fx-fill: RED;");
                    }
                }
            } catch (Exception e) {
                memory.setStyle(paragraph, top, top+2, "-fx-fill: BLACK;");
            }
            top+=3;
            // After sixteen bytes the row ends: paragraph advances and top returns to 0 so the
            // next label is styled from column 0.
            if (++cnt == 16) {
                memory.appendText("\n");
                paragraph++;
                top = 0;
                cnt = 0;
            }
            // Copying after the colour check makes the next render compare against what is shown
            // now; copying first would leave no byte red.
            codeMemOld[i].replace(0, 2, codeMem[i].toString());
        }

        // When the last code row is partly filled, the newline below ends it, and paragraph is
        // advanced so the separator style lands on the following line.
        paragraph++;
        memory.appendText("\n-------------------------------------------------------\n");
        memory.setStyle(paragraph, "-fx-fill: MAGENTA;");
        paragraph++;
        memory.appendText("Data segment\n");
        memory.setStyle(paragraph, "-fx-fill: BROWN;");
        paragraph++;
        cnt = 0;
        top = 0;
        for (int i=0;i<dataRange;i++) {
            if (cnt == 0) {
                memory.appendText(String.format("0x%05x:", i + prog_DataStartAddr));
                memory.setStyle(paragraph, top, top+8, "-fx-fill: DARKCYAN;");
                top+=8;
            }
            memory.appendText(dataMem[i].toString()+" ");
            try {
                // Data bytes get no pc highlight: only red for changed, black for unchanged or on
                // any exception.
                if (dataMem[i].charAt(0) == dataMemOld[i].charAt(0) && dataMem[i].charAt(1) == dataMemOld[i].charAt(1)) {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLACK;");
                } else {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: RED;");
                }
            } catch (Exception e) {
                memory.setStyle(paragraph, top, top+2, "-fx-fill: BLACK;");
            }
            top+=3;
            if (++cnt == 16) {
                memory.appendText("\n");
                paragraph++;
                top = 0;
                cnt = 0;
            }
            dataMemOld[i].replace(0, 2, dataMem[i].toString());
        }

        return vsPane;
    }

    /**
     * Draws the same content as getPrettyPrint but keeps the scroll position: it saves the first
     * visible paragraph before clearing, then moves the caret there and asks the area to follow
     * it. The old arrays are updated here too, so two renders in a row show no red on the second.
     */
    public static void updatePrettyPrint() {
        int paragraph;
        int firstPar = 0;
        // With nothing visible yet, firstPar stays 0 and the view returns to the top.
        if (memory.getVisibleParagraphs().size() != 0) {
            firstPar = memory.firstVisibleParToAllParIndex();
        }

        paragraph = 0;
        memory.clear();
        memory.setStyle("-fx-font-family: monospaced;");
        memory.setEditable(false);

        memory.appendText("        0  1  2  3  4  5  6  7  8  9  a  b  c  d  e  f\n");
        memory.setStyle(paragraph, "-fx-fill: DARKCYAN; user-select: none;");
        paragraph++;
        memory.appendText("-------------------------------------------------------\n");
        memory.setStyle(paragraph, "-fx-fill: MAGENTA;");
        paragraph++;
        memory.appendText("Code segment\n");
        memory.setStyle(paragraph, "-fx-fill: BROWN;");
        paragraph++;
        int cnt = 0;
        int top = 0;
        for (int i=0;i<codeRange;i++) {
            if (cnt == 0) {
                memory.appendText(String.format("0x%05x:", i + prog_mainAddr));
                memory.setStyle(paragraph, top, top+8, "-fx-fill: DARKCYAN;");
                top+=8;
            }
            memory.appendText(codeMem[i].toString()+" ");
            try {
                if (i + prog_mainAddr <= Register.getRegisterList().get("pc").getValue() + 3 && i + prog_mainAddr >= Register.getRegisterList().get("pc").getValue()) {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLUE;");
                } else {
                    if (codeMem[i].charAt(0) == codeMemOld[i].charAt(0) && codeMem[i].charAt(1) == codeMemOld[i].charAt(1)) {
                        memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLACK;");
                    } else {
                        memory.setStyle(paragraph, top, top + 2, "-fx-fill: RED;");
                    }
                }
            } catch (Exception e) {
                memory.setStyle(paragraph, top, top+2, "-fx-fill: BLACK;");
            }
            top+=3;
            if (++cnt == 16) {
                memory.appendText("\n");
                paragraph++;
                top = 0;
                cnt = 0;
            }
            codeMemOld[i].replace(0, 2, codeMem[i].toString());
        }

        paragraph++;
        memory.appendText("\n-------------------------------------------------------\n");
        memory.setStyle(paragraph, "-fx-fill: MAGENTA;");
        paragraph++;
        memory.appendText("Data segment\n");
        memory.setStyle(paragraph, "-fx-fill: BROWN;");
        paragraph++;
        cnt = 0;
        top = 0;
        for (int i=0;i<dataRange;i++) {
            if (cnt == 0) {
                memory.appendText(String.format("0x%05x:", i + prog_DataStartAddr));
                memory.setStyle(paragraph, top, top+8, "-fx-fill: DARKCYAN;");
                top+=8;
            }
            memory.appendText(dataMem[i].toString()+" ");
            try {
                if (dataMem[i].charAt(0) == dataMemOld[i].charAt(0) && dataMem[i].charAt(1) == dataMemOld[i].charAt(1)) {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: BLACK;");
                } else {
                    memory.setStyle(paragraph, top, top + 2, "-fx-fill: RED;");
                }
            } catch (Exception e) {
                memory.setStyle(paragraph, top, top+2, "-fx-fill: BLACK;");
            }
            top+=3;
            if (++cnt == 16) {
                memory.appendText("\n");
                paragraph++;
                top = 0;
                cnt = 0;
            }
            dataMemOld[i].replace(0, 2, dataMem[i].toString());
        }
        memory.appendText("\n");
        memory.appendText("\n");
        // A nonzero saved index moves down one paragraph before the caret is placed; index 0 is
        // kept.
        if (firstPar != 0) {
            firstPar++;
        }
        memory.moveTo(firstPar,0);
        memory.requestFollowCaret();
    }
}
