package model;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * Stack model shows the words from the stack pointer up to the stack top recorded at load
 */
public class Stack {
    private static int sp; // The stack pointer and frame pointer the words were read at
    private static int fp;
    private static String words = ""; // GDB's reply to the read of the words

    private Stack() {}

    /**
     * Read the words from the stack pointer up to the stack top through GDB, once the registers are read
     */
    public static void update() {
        sp = Register.getRegisterList().get("sp").getValue();
        fp = Register.getRegisterList().get("fp").getValue();
        // Counts the words from sp to the stack top, both included. A top of sp + 8 gives 3 words,
        // and sp at the top gives 1.
        int count = (Memory.getMem_EndAddr() - sp) / 4 + 1;
        words = "";
        // If sp is above the recorded top, there are no words and no GDB command is sent.
        if (count > 0) {
            // The address is passed in decimal, and x prints count words in hex.
            Comm.sendCommand(String.format("x/%dxw %d", count, sp));
            words = Comm.getResult();
        }
    }

    /**
     * Lay the words last read out a word a line, the sp and fp lines marked
     * @return scroll pane holding the stack
     */
    public static VirtualizedScrollPane<InlineCssTextArea> getPrettyPrint() {
        InlineCssTextArea stack = new InlineCssTextArea("");
        stack.setStyle("-fx-font-family: monospaced;");
        stack.setEditable(false);

        // Addresses are counted from sp in 4-byte steps, one per value, not read from GDB's line
        // prefix.
        int address = sp;
        int paragraph = 0;
        for (String line : words.split("\\r?\\n")) {
            // The colon test runs first, so an empty line never reaches charAt.
            if (!line.contains(":") || line.charAt(0) == 'x') continue;
            for (String value : line.substring(line.indexOf(":") + 1).trim().split("\\s+")) {
                stack.appendText(String.format("0x%08x: %s\n", address, value));
                // When fp equals sp, the line is red.
                if (address == sp) {
                    stack.setStyle(paragraph, "-fx-fill: #ff0000;");
                } else if (address == fp) {
                    stack.setStyle(paragraph, "-fx-fill: #ff00ff;");
                } else {
                    stack.setStyle(paragraph, "-fx-fill: BLACK;");
                }
                address += 4;
                paragraph++;
            }
        }
        return new VirtualizedScrollPane<>(stack);
    }
}
