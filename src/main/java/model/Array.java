package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Array model represents an array
 */
public class Array {
    private String arrayName;
    private String arrayFormat;
    private int arraySize;
    private String result;
    private int address; // In decimal
    private boolean isValid;

    // A static list storing all arrays that have been created
    private static LinkedHashMap<String, Array> arrayList = new LinkedHashMap<>();


    /**
     * Constructor to create a new array representation and add it to the arrayList
     * @param name array name
     * @param format format in GDB
     * @param size number of elements
     */
    public Array(String name, String format, int size) {
        arrayName = name;
        arrayFormat = format;
        arraySize = size;
        isValid = false;
        // A later array with the same name replaces the earlier entry.
        arrayList.put(name, this);
    }


    /**
     * Get the name of the array
     * @return array name
     */
    public String getArrayName() {return arrayName;}


    /**
     * Get the decimal address of the array
     * @return decimal address
     */
    public int getAddressDecimal() {return address;}


    /**
     * Get the hex address of the array
     * @return hex address
     */
    public String getAddressHex() {return "0x" + Integer.toHexString(address);}


    /**
     * Get the size of the array
     * @return array size
     */
    public int getSize() {return arraySize;}


    /**
     * Get the format of the array
     * @return array format
     */
    public String getArrayFormat() {return arrayFormat;}


    /**
     * Get the result of the array
     * @return result string
     */
    public String getResult(){return result;}

    /**
     * Update the array if it becomes valid
     * @throws Exception error message
     */
    public void update() throws Exception{
        try {
            // Based on the format, we send different commands to GDB and build a string representation afterwards
            if (!isValid) {
                // A reply containing "No symbol" means GDB does not know the name; the array is
                // then dropped.
                Comm.sendCommand("p " + arrayName);
                if (!Comm.getResult().contains("No symbol")) {
                    // Update the address
                    Comm.sendCommand("p/d &" + arrayName);
                    String rawAddress = Comm.getResult();
                    // Takes the number after '=', e.g. "$1 = 6295616" gives 6295616; a value
                    // outside int range throws and is reported as an update error.
                    address = Integer.parseInt(rawAddress.substring(rawAddress.indexOf("=") + 1).trim());

                    // Once valid, later updates skip the probe and reuse the stored address.
                    isValid = true;
                } else {
                    // Not a valid array so we just remove it and return
                    arrayList.remove(arrayName);
                    return;
                }
            }


            switch (arrayFormat) {
                case "SB":
                    Comm.sendCommand(String.format("x/%ddb &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                case "UB":
                    Comm.sendCommand(String.format("x/%dub &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                case "SS":
                    Comm.sendCommand(String.format("x/%ddh &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                case "US":
                    Comm.sendCommand(String.format("x/%duh &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                case "SI":
                    Comm.sendCommand(String.format("x/%ddw &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                case "UI":
                    Comm.sendCommand(String.format("x/%duw &%s", arraySize, arrayName));
                    result = buildArray(Comm.getResult());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The cause is dropped; callers see only the array name.
            throw new Exception("Error: updating array " + getArrayName());
        }

    }

    /**
     * Build a string representation from gdb result. The string will look something like
     * a[0] = 0
     * a[1] = 1
     * @param result gdb result
     * @return string representation of the array
     */
    private String buildArray(String result) {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        String[] resultArray = result.split("\\r?\\n");
        for (String line : resultArray) {
            // Lines starting with 'x' are skipped. An empty line makes charAt throw, which
            // update() turns into its error.
            if (line.charAt(0) != 'x') {
                // Keeps the text after the first ':', e.g. "0x601040 <a>:\t1\t2\t3" gives
                // "1\t2\t3", then a[0] = 1, a[1] = 2, a[2] = 3.
                line = line.substring(line.indexOf(":") + 1).trim();
                String[] parts = line.split("\\s+");

                for (String part : parts) {
                    builder.append(arrayName);
                    builder.append("[");
                    builder.append(count);
                    builder.append("] = ");
                    builder.append(part);
                    builder.append("\n");

                    // count runs across lines, so indexes continue from one output line to the
                    // next.
                    count ++;
                }

            }

        }
        return builder.toString();
    }

    /**
     * Static method called to update all array that is in the list
     * @throws Exception error message
     */
    public static void updateAll() throws Exception{
        // For invalid ones, we just remove them
        ArrayList<Array> invalidArray = new ArrayList<>();

        // Iterate over a copy, since update() may remove entries from the list
        for (Array array : new ArrayList<>(arrayList.values())) {
            // An exception here ends the loop; arrays later in the list are not updated this
            // round.
            array.update();
            if (!array.isValid) invalidArray.add(array);
        }

        // Removes every entry whose value is one of the invalid arrays.
        arrayList.values().removeAll(invalidArray);
    }

    /**
     * Static method to remove an array
     * @param array the array object
     */
    public static void remove(Array array) {arrayList.remove(array.getArrayName());}

    /**
     * Check if this array is a variable
     * @param var variable
     * @return true if exists, false otherwise
     */
    public static boolean has(String var) {return arrayList.containsKey(var);}

    /**
     * Get the current number of arrays
     * @return number of arrays
     */
    public static int size() {return arrayList.keySet().size();}

    /**
     * Get the current list of arrays
     * @return list of arrays
     */
    public static LinkedHashMap<String, Array> getArrayList() {return arrayList;}

    /**
     * Clear the whole list
     */
    public static void clear() {arrayList.clear();}

}
