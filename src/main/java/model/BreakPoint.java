package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.io.FilenameUtils;

/**
 * BreakPoint model represents a breakpoint
 */
public class BreakPoint {
    private String breakPointName; // Arbitrary string name
    private String address; // Hex address (0x4000900)
    private int index;
    private int lineNumber;
    private String fileName; // File name without path
    private boolean isStop; // If it is a stop point
    private boolean isReached; // Pointer has reached this breakpoint
    private boolean isValid;
    private int hitCount;

    // A static list storing all breakpoints that have been created
    private static LinkedHashMap<String, BreakPoint> breakPointList = new LinkedHashMap<>();

    /**
     * Constructor to create a new breakpoint and add it to the breakPointList (a hash map)
     * @param b breakpoint name
     */
    public BreakPoint(String b) {
        breakPointName = b;
        isStop = breakPointName.equals("Stop"); // A special breakpoint which is always present
        isReached = false;
        hitCount = 0;
        isValid = false;
        // A later breakpoint with the same name replaces the earlier entry.
        breakPointList.put(b, this);
    }


    /**
     * Get the name of the breakpoint
     * @return breakpoint name
     */
    public String getBreakPointName() {return breakPointName;}


    /**
     * Check if it is a stop point
     * @return true if it is, false otherwise
     */
    public boolean isStop() {return  isStop;}


    /**
     * Check if this breakpoint is reached (the program counter == address)
     * @return true if reached, false otherwise
     */
    public boolean isReached() {return isReached;}


    /**
     * Get the breakpoint address in decimal
     * @return breakpoint address
     */
    public int getAddressDecimal() {return Integer.parseInt(address.substring(2), 16);}


    /**
     * Get the breakpoint address in hex
     * @return breakpoint address
     */
    public String getAddressHex() {return address;}


    /**
     * Get the times that this breakpoint is hit
     * @return hit count
     */
    public int getHitCount() {return hitCount;}


    /**
     * Get the line number of this breakpoint
     * @return line number
     */
    public int getLineNumber() {return lineNumber;}


    /**
     * Get the file name of this breakpoint
     * @return file name
     */
    public String getFileName() {return fileName;}


    /**
     * Update the breakpoint if it becomes valid
     */
    public void update() throws Exception{
        try {
            if (!isValid) {
                // GDB is asked to set the breakpoint on every update until it is accepted.
                Comm.sendCommand("b " + breakPointName);
                String result = Comm.getResult();
                // Any of these phrases in the reply marks the name as rejected; isValid stays
                // false.
                if (result.contains("not defined")
                        || result.contains("No symbol")
                        || result.contains("Invalid")
                        || result.contains("too large")) {
                    breakPointList.remove(breakPointName);
                    return;  // Not a valid breakpoint so we just remove it and return
                } else {
                    String[] resultArray = result.split("\\r?\\n");
                    String[] returnParts = resultArray[resultArray.length - 1].split(" ");

                    index = Integer.parseInt(returnParts[1].trim());
                    address = returnParts[3].substring(0, returnParts[3].length() - 1).trim();
                    fileName = FilenameUtils.getName(returnParts[5].substring(0, returnParts[5].length() - 1).trim());
                    lineNumber = Integer.parseInt(returnParts[7].substring(0, returnParts[7].length() - 1).trim());
                }

                isValid = true;
            }

            // hitCount rises on every update that finds pc here, so it counts updates made at this
            // address.
            if (getAddressDecimal() == Register.getRegisterList().get("pc").getValue()) {
                isReached = true;
                hitCount++;
            } else {
                isReached = false;
            }

        } catch (Exception e) {
            // The cause is dropped; callers see only the breakpoint name.
            throw new Exception("Error: updating breakpoint " + getBreakPointName());
        }
    }


    /**
     * Clear the breakpoint when it is deleted
     */
    void clearBreakPoint() {
        Comm.sendCommand("clear " + breakPointName);
        // Reads the reply so that it is not taken as the result of the next command.
        Comm.getResult();
    }


    /**
     * Static method called to update all breakpoints that are in the list
     */
    public static void updateAll()throws Exception {
        // For invalid ones, we just remove them
        ArrayList<BreakPoint> invalidBreakPoint = new ArrayList<>();

        // Iterate over a copy, since update() may remove entries from the list
        for (BreakPoint breakpoint : new ArrayList<>(breakPointList.values())) {
            breakpoint.update();
            if (!breakpoint.isValid) invalidBreakPoint.add(breakpoint);
        }

        breakPointList.values().removeAll(invalidBreakPoint);
    }


    /**
     * Static method to remove a breakpoint
     * @param bP the breakpoint object
     */
    public static void remove(BreakPoint bP) {
        // GDB clears the breakpoint before the entry leaves the list.
        bP.clearBreakPoint();
        breakPointList.remove(bP.getBreakPointName());
    }


    /**
     * Check if this breakpoint is a variable
     * @param var variable
     * @return true if exists, false otherwise
     */
    public static boolean has(String var) {return breakPointList.containsKey(var);}


    /**
     * Get the current number of breakpoints
     * @return number of breakpoints
     */
    public static int size() {return breakPointList.keySet().size();}


    /**
     * Get the current list of breakpoints
     * @return list of breakpoints
     */
    public static LinkedHashMap<String, BreakPoint> getBreakPointList() {return breakPointList;}


    /**
     * Reset the list to the default "main" and "Stop" breakpoints and update them
     * @throws Exception error message
     */
    public static void prelude() throws  Exception{
        // Entries are dropped without sending "clear" to GDB.
        breakPointList.clear();


        // Insertion order keeps "main" ahead of "Stop" in the list.
        new BreakPoint("main");
        new BreakPoint("Stop");
        updateAll();
    }

}
