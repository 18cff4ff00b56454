package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Variable model represents a watched variable
 */
public class Variable {
    private String varName;
    private String varFormat;
    private String result;
    private int address; // In decimal
    private boolean isValid;

    // A static list storing all variables that have been created
    private static LinkedHashMap<String, Variable> variableList = new LinkedHashMap<>();


    /**
     * Constructor to create a new variable and add it to the variableList
     * @param name variable name
     * @param format display format: base (B, D or H) with SB, SS, SI, UB, US or UI, or FLOAT, or STR
     */
    public Variable(String name, String format) {
        varName = name;
        varFormat = format;
        isValid = false;
        // A second variable of the same name replaces the first in the list.
        variableList.put(name, this);
    }


    /**
     * Get the name of the variable
     * @return variable name
     */
    public String getVarName() {return varName;}


    /**
     * Get the format of the variable
     * @return variable format
     */
    public String getVarFormat() {return varFormat;}


    /**
     * Get the value of the variable in its format
     * @return result string
     */
    public String getResult() {return result;}


    /**
     * Get the decimal address of the variable
     * @return decimal address
     */
    public int getAddressDecimal() {return address;}


    /**
     * Get the hex address of the variable
     * @return hex address
     */
    public String getAddressHex() {return "0x" + Integer.toHexString(address);}


    /**
     * Update the variable if it becomes valid
     * @throws Exception error message
     */
    public void update() throws Exception {
        try {
            // The symbol and address are looked up only until the first success. After that the
            // address is kept.
            if (!isValid) {
                Comm.sendCommand("p " + varName);
                if (!Comm.getResult().contains("No symbol")) {
                    // Update the address
                    Comm.sendCommand("p/d &" + varName);
                    String rawAddress = Comm.getResult();
                    // The reply reads like "$2 = 131268", and the decimal after "=" is the
                    // address.
                    address = Integer.parseInt(rawAddress.substring(rawAddress.indexOf("=") + 1).trim());

                    isValid = true;
                } else {
                    // Not a valid variable so we just remove it and return
                    variableList.remove(varName);
                    return;
                }
            }

            // Floats and strings are shown by GDB, the integer formats are read raw and shown like registers
            switch (varFormat) {
                case Const.FLOAT:
                    Comm.sendCommand("x/1fw &" + varName);
                    result = readValue(Comm.getResult());
                    break;
                case Const.STRING:
                    Comm.sendCommand("x/1s &" + varName);
                    result = readValue(Comm.getResult());
                    break;
                default:
                    // The read width follows the format's third letter: B reads a byte (b), S a
                    // halfword (h), anything else a word (w).
                    char size = varFormat.charAt(2) == 'B' ? 'b' : varFormat.charAt(2) == 'S' ? 'h' : 'w';
                    Comm.sendCommand("x/1x" + size + " &" + varName);
                    String hex = readValue(Comm.getResult());
                    // Register.format masks to the same width, so "HSB" on byte 0x80 gives
                    // "-0x80".
                    result = Register.format((int) Long.parseLong(hex.substring(2), 16), varFormat);
            }
        } catch (Exception e) {
            // Any failure, in the GDB reply or in parsing, comes out as one message naming the
            // variable.
            throw new Exception("Error: updating variable " + getVarName());
        }
    }

    /**
     * Take the value from the line of an x command's reply, such as "0x200c4 &lt;x&gt;:\t0x05"
     * @param result gdb result
     * @return the value
     */
    private String readValue(String result) {
        // Only the first line with a colon is read. "0x200c4 <x>:\t0x05" gives "0x05", and a
        // string keeps its quotes, such as "\"hello\"".
        String line = Util.findMarker(result, ":");
        return line.substring(line.indexOf(":") + 1).trim();
    }

    /**
     * Static method called to update all variables that are in the list
     * @throws Exception error message
     */
    public static void updateAll() throws Exception {
        // For invalid ones, we just remove them
        ArrayList<Variable> invalidVariable = new ArrayList<>();

        // Iterate over a copy, since update() may remove entries from the list
        for (Variable variable : new ArrayList<>(variableList.values())) {
            // update removes an unknown name by itself and leaves isValid false.
            variable.update();
            if (!variable.isValid) invalidVariable.add(variable);
        }

        // Entries that update already dropped by name are simply not found again here.
        variableList.values().removeAll(invalidVariable);
    }

    /**
     * Static method to remove a variable
     * @param variable the variable object
     */
    public static void remove(Variable variable) {variableList.remove(variable.getVarName());}

    /**
     * Check if this variable is in the list
     * @param var variable name
     * @return true if exists, false otherwise
     */
    public static boolean has(String var) {return variableList.containsKey(var);}

    /**
     * Get the current number of variables
     * @return number of variables
     */
    public static int size() {return variableList.keySet().size();}

    /**
     * Get the current list of variables
     * @return list of variables
     */
    public static LinkedHashMap<String, Variable> getVariableList() {return variableList;}

    /**
     * Clear the whole list
     */
    public static void clear() {variableList.clear();}
}
