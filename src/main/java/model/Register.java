package model;

import java.util.LinkedHashMap;

/**
 * Register model represents one ARM register as the main window shows it
 */
public class Register {
    private String registerName;
    private String gdbName; // Name of the register in GDB's "info registers"
    private String format;
    private int value;
    private int previousValue;

    // A static list storing all registers, in the order of the main window
    private static LinkedHashMap<String, Register> registerList = new LinkedHashMap<>();


    /**
     * Constructor to create a new register and add it to the registerList
     * @param name register name in the main window
     * @param gdbName register name in GDB
     * @param format display format, such as "DSI"
     */
    private Register(String name, String gdbName, String format) {
        registerName = name;
        this.gdbName = gdbName;
        this.format = format;
        // Every register adds itself here. The constructor is private, so only prelude builds
        // registers, and insertion order is both window order and the order of the GDB command.
        registerList.put(name, this);
    }


    /**
     * Get the value of the register
     * @return value
     */
    public int getValue() {return value;}


    /**
     * Get the display format of the register
     * @return format, such as "HUI"
     */
    public String getFormat() {return format;}


    /**
     * Set the display format of the register
     * @param format base (B, D or H) followed by SB, SS, SI, UB, US or UI
     */
    public void setFormat(String format) {this.format = format;}


    /**
     * Get the value shown in the register's format
     * @return formatted value
     */
    public String getValueFormatted() {return format(value, format);}


    /**
     * Get the image file of the register's format under resources/images
     * @return image file name
     */
    public String getImgURL() {return format + ".png";}


    /**
     * Get the text colour: red when the value changed at the last update
     * @return CSS colour
     */
    public String getCurrentTfColor() {return value != previousValue ? "#ff0000" : "#000000";}


    /**
     * Show a value in a format: the low byte, halfword or whole word, signed or unsigned, in binary, decimal or hex
     * @param value raw value
     * @param format base (B, D or H) followed by SB, SS, SI, UB, US or UI
     * @return formatted value
     */
    static String format(int value, String format) {
        // Worked example: "HSB" with 0x80 gives 8 bits. 128 is at least 1 << 7, so it becomes 128
        // - 256 = -128, shown "-0x80". "DSI" with 0xfffffffe gives -2.
        int bits = format.charAt(2) == 'B' ? 8 : format.charAt(2) == 'S' ? 16 : 32;
        // A long keeps the 32-bit mask and an unsigned word positive.
        long number = value & ((1L << bits) - 1);
        if (format.charAt(1) == 'S' && number >= 1L << (bits - 1)) number -= 1L << bits;

        // Binary and hex show a sign and the magnitude, not two's complement bits.
        String sign = number < 0 ? "-" : "";
        switch (format.charAt(0)) {
            case 'B':
                return sign + "0b" + Long.toBinaryString(Math.abs(number));
            case 'H':
                return sign + "0x" + Long.toHexString(Math.abs(number));
            default:
                return Long.toString(number);
        }
    }


    /**
     * Get the current list of registers
     * @return list of registers
     */
    public static LinkedHashMap<String, Register> getRegisterList() {return registerList;}


    /**
     * Make the list anew with the default formats
     */
    public static void prelude() {
        // Clearing drops the values and formats an earlier session left behind.
        registerList.clear();
        for (int i = 0; i <= 10; i++) {
            new Register("r" + i, "r" + i, "DSI");
        }
        // fp and ip are GDB's r11 and r12.
        new Register("fp", "r11", "HUI");
        new Register("ip", "r12", "HUI");
        new Register("sp", "sp", "HUI");
        new Register("lr", "lr", "HUI");
        new Register("pc", "pc", "HUI");
        new Register("psr", "cpsr", "HUI");
    }


    /**
     * Read all register values from GDB in one command, keeping the previous ones, then the stack they point at
     * @throws Exception error message
     */
    public static void updateAll() throws Exception {
        StringBuilder command = new StringBuilder("info registers");
        for (Register register : registerList.values()) {
            command.append(" ").append(register.gdbName);
        }
        Comm.sendCommand(command.toString());
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        // A reply line reads like "r0  0x5  5": name, hex, then a natural form. Lines without hex
        // as the second word are skipped.
        for (String line : Comm.getResult().split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && parts[1].startsWith("0x")) {
                // Parsed as a long and cast, so words at or above 0x80000000 become negative ints:
                // 0xfffffffe gives -2.
                values.put(parts[0], (int) Long.parseLong(parts[1].substring(2), 16));
            }
        }

        for (Register register : registerList.values()) {
            // A register missing from the reply aborts with its window name. The registers before
            // it in the list are already updated.
            if (!values.containsKey(register.gdbName)) {
                throw new Exception("Error: updating register " + register.registerName);
            }
            // previousValue keeps the last reading, so getCurrentTfColor marks what this update
            // changed.
            register.previousValue = register.value;
            register.value = values.get(register.gdbName);
        }
        // This comes last because Stack reads sp and fp from the values just set.
        Stack.update(); // the stack is read where these registers point
    }
}
