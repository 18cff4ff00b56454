/*
 * Tracks named linked lists in the program under the debugger by sending debugger commands through
 * Comm, walking from each list's head pointer along its link field, and formatting the nodes as
 * text. Each constructed List registers itself in a static map keyed by name, and updateAll
 * refreshes every registered list and drops any whose symbol was not found. Every
 * sendCommandByFormat call is followed by Comm.getResult, so each result belongs to the examine
 * command just sent.
 */
package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class List {
    /**
     * One printed entry: an address string, a name, and field values in the same order as fields.
     * The head entry holds only the head pointer value.
     */
    static class Node{
        private String nodeAddress;
        private String nodeName;
        private ArrayList<String> nodeValues;
        boolean isHead;

        Node(String nodeAddress, String nodeName, ArrayList<String> nodeValues, boolean isHead) {
            this.nodeAddress = nodeAddress;
            this.nodeName = nodeName;
            this.nodeValues = nodeValues;
            this.isHead = isHead;
        }
    }

    private String listName;
    private boolean followLink;
    private String result;  // no use now
    private ArrayList<Node> Nodes;

    private ArrayList<String> fields;

    private int address;
    private boolean isValid;

    private static LinkedHashMap<String, List> listList = new LinkedHashMap<>();

    /**
     * Registers this list under its name, so a later list with the same name replaces it in the
     * map. It starts invalid so that the first update looks up the symbol.
     */
    public List(String listName, boolean followLink, ArrayList<String> list) {
        this.listName = listName;
        this.followLink = followLink;
        this.fields = new ArrayList<>();
        this.Nodes = new ArrayList<>();
        fields.addAll(list);
        this.isValid = false;
        listList.put(listName, this);
    }

    int getFollowLink(){
        return followLink ? 1 : 0;
    }

    public String getFollowLinkString(){
        return followLink ? "True" : "False";
    }

    public ArrayList<String> getNodeFormat(){
        return fields;
    }

    int getNumberOfField(){
        return fields.size();
    }

    String getListFormat(){
        return String.join(" ", fields);
    }

    public String getListName() {
        return listName;
    }

    public int getAddressDecimal() {
        return address;
    }

    /**
     * For example, an address of 4096 gives "0x1000".
     */
    public String getAddressHex(){
        return "0x" + Integer.toHexString(address);
    }

    /**
     * The first call checks the symbol with print. If the debugger reports "No symbol", it returns
     * with isValid still false, and updateAll then removes the list. Otherwise it reads the
     * symbol's decimal address once. Any exception inside is replaced by a generic message naming
     * the list.
     */
    public void update() throws Exception{
        try {
            if(!isValid){
                Comm.sendCommand("p " + listName);
                String tmp = Comm.getResult();
                if(tmp.contains("No symbol")){
                    return;  // list not found, set it invalid
                }
                Comm.sendCommand("p/d &" + listName);
                tmp = Comm.getResult();
                this.address = Integer.parseInt(tmp.substring(tmp.indexOf("=") + 1).trim());
                isValid = true;
            }
            String tmp = "";
            String tmpHead = "";
            String tmpName = listName;
            boolean reachEnd = false;
            String nextObject;
            String nextAddress;
            ArrayList<String> fieldsList = new ArrayList<>();

            Nodes.clear();

            int offset = sendCommandByFormat(listName, Const.LINK, 0, true);
            String[] lines = Comm.getResult().split("\\r?\\n");
            nextObject = lines[1].substring(0, lines[1].indexOf(":")).trim();
            tmpHead = lines[1].substring(lines[1].indexOf(":") + 1).trim();
            fieldsList.add(tmpHead);
            nextAddress = tmpHead;
            Nodes.add(new Node(nextObject, listName, fieldsList, true));
            // An empty list, with a null head pointer, ends after the head entry.
            if(nextAddress.equals("0x00000000")) return;
            nextObject = nextAddress;
            // Each pass reads one node's fields in order, advancing offset by the width each call
            // returns. For example, fields LINK, SI and US are read at +0, +4 and +8.
            do{  // handle next address
                offset = 0;
                fieldsList = new ArrayList<>();
                for(int i = 0; i < fields.size(); i++){
                    offset += sendCommandByFormat(nextObject, fields.get(i), offset, false);
                    lines = Comm.getResult().split("\\r?\\n");
                    // The first field's line carries the node address, sometimes followed by a
                    // symbol name in angle brackets. Without a name, it falls back to "nodeN",
                    // where N is the number of entries so far.
                    if(i == 0) {
                        try {  // if node name is not there
                            tmpName = lines[1].substring(lines[1].indexOf("<") + 1, lines[1].indexOf(">")).trim();
                        } catch (Exception e) { tmpName = String.format("node%s", Nodes.size());}
                        try {  // get address
                            nextObject = lines[1].substring(0, lines[1].indexOf("<")).trim();
                        } catch (Exception e) { nextObject = lines[1].substring(0, lines[1].indexOf(":")).trim();}
                    }
                    tmp = lines[1].substring(lines[1].indexOf(":") + 1);
                    tmp = tmp.trim();
                    fieldsList.add(tmp);
                    // The link field's value becomes the next node to read. A null link ends the
                    // loop; with followLink false, the loop runs for a single node.
                    if(fields.get(i).equals(Const.LINK)){
                        nextAddress = tmp;
                        if(tmp.equals("0x00000000")) reachEnd = true;
                    }
                }
                Nodes.add(new Node(nextObject, tmpName, fieldsList, false));
                nextObject = nextAddress;
            } while(followLink && !reachEnd);
        }catch (Exception e){
            throw new Exception("Error: updating list " + getListName());
        }
    }

    /**
     * The head line shows the list name and head pointer. Each node after it gets an arrow line,
     * then its address with the first field value, then its remaining fields indented.
     */
    public String getResult() {
        StringBuilder res = new StringBuilder();
        res.append(String.format("=====%s=====\n", listName));

        for(Node node: Nodes){
            if(!node.isHead){
                res.append("\t\t\t↓\n");
                res.append(String.format("\t%s:  %s\n", node.nodeAddress, node.nodeValues.get(0)));
                for(String field: node.nodeValues.subList(1, node.nodeValues.size())){
                    res.append("\t\t\t" + field + "\n");
                }
            }else{
                res.append(String.format("%s:  %s\n", node.nodeName, node.nodeValues.get(0)));
            }
        }
        return res.toString();
    }

    /**
     * Builds an examine command for one field at name+offset and returns its byte width: 2 for US
     * and SS halfwords, 4 otherwise. Unknown types are read as signed words. Only the head link
     * takes the symbol's address with "&".
     */
    private int sendCommandByFormat(String name, String type, int offset, boolean head) {
        String command;
        int size = 4;
        switch (type) {
            case Const.LINK:
                if(head) command = "x/xw (void *)&";
                else command = "x/xw (void *)";
                break;
            case "UI":
                command = "x/uw (void *)";
                break;
            case "SI":
                command = "x/dw (void *)";
                break;
            case "US":
                command = "x/uh (void *)";
                size = 2;
                break;
            case "SS":
                command = "x/dh (void *)";
                size = 2;
                break;
            default:
                command = "x/dw (void *)";
        }
        command += name + "+" + offset;
        Comm.sendCommand(command);
        return size;
    }

    // <--------- Static method ----------->
    public static void updateAll() throws Exception{
        ArrayList<List> invalidList = new ArrayList<>();
        for(List list: listList.values()){
            list.update();
            if(!list.isValid) invalidList.add(list);
        }
        listList.values().removeAll(invalidList);
    }

    public static void remove(List list){
        listList.remove(list.getListName());
    }

    public static boolean has(String listName){
        return listList.containsKey(listName);
    }

    public static int size(){
        return listList.keySet().size();
    }

    public static LinkedHashMap<String, List> getListList() {
        return listList;
    }

    public static void clear(){
        listList.clear();
    }
}
