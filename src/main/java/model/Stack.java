package model;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * Stack model shows the words from the stack pointer up to the stack top recorded at load
 */
public class Stack {
    private Stack() {}

    /**
     * Read the stack through GDB and lay it out a word a line, the sp and fp lines marked
     * @return scroll pane holding the stack
     */
    public static VirtualizedScrollPane<InlineCssTextArea> getPrettyPrint() {
        InlineCssTextArea stack = new InlineCssTextArea("");
        stack.setStyle("-fx-font-family: monospaced;");
        stack.setEditable(false);

        int sp = Register.getRegisterList().get("sp").getValue();
        int fp = Register.getRegisterList().get("fp").getValue();
        int words = (Memory.getMem_EndAddr() - sp) / 4 + 1;
        if (words > 0) {
            Comm.sendCommand(String.format("x/%dxw %d", words, sp));
            int address = sp;
            int paragraph = 0;
            for (String line : Comm.getResult().split("\\r?\\n")) {
                if (!line.contains(":") || line.charAt(0) == 'x') continue;
                for (String value : line.substring(line.indexOf(":") + 1).trim().split("\\s+")) {
                    stack.appendText(String.format("0x%08x: %s\n", address, value));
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
        }
        return new VirtualizedScrollPane<>(stack);
    }
}
