/*
 * Sets up connections through the shared session manager from SessionFactory: each method stores
 * credentials, establishes a session, and turns failures into user-facing messages. On the campus
 * path, connectJumpServer opens the first layer, getIdleLabMachine reads the machine list over it,
 * and connectToRemoteServer opens the second layer to the chosen machine. The ARM and local paths
 * set their own credentials and connect directly. A successful connect sets isConnected and
 * records the machine name returned by getLoggedInMachineName.
 */
package model;

import com.jcraft.jsch.ChannelExec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class Login {

    public static boolean isConnected = false;  // flag if client is loggedin server
    private static String selectedServerName;  // connected server name

    private Login(){}

    // <---------------- First layer -------------->
    // connect to jump server
    public static void connectJumpServer(TextField netIDField, PasswordField passwordField) throws Exception {
        SessionFactory.getSessionManager().setSessionInfo(netIDField.getText(), passwordField.getText());
        try{
            SessionFactory.getSessionManager().establishLayerOneSession();
        }catch (Exception e){
            if(e.getMessage().contains("Auth"))
                throw new Exception("NetID and password do not match");
            else
                throw new Exception("Connection failed. Using Egtapi outside campus? visit vpn.example for more help");
        }
    }

    // get lab machines with their user counts, plus the ARM host
    public static ArrayList<String> getIdleLabMachine() throws Exception {
        ArrayList<String> machines = new ArrayList<>();
        if (!SessionFactory.getSessionManager().getLayerOneSession().isConnected()) {
            throw new Exception("Please connect to jump server first");
        }else{
            ChannelExec channel = null;
            try {
                StringBuilder sb = new StringBuilder();
                channel = (ChannelExec) SessionFactory.getSessionManager().getLayerOneSession().openChannel("exec");
                channel.setCommand("awk '{print $1, $3 \",\"}' " + Const.idleMachinePathRemote);
                InputStream in = channel.getInputStream();
                channel.connect();
                Scanner scanner = new Scanner(in);
                while (scanner.hasNext()) {
                    sb.append(scanner.nextLine());
                }
                channel.disconnect();

                String[] res = sb.toString().split(",");
                for(String s : res) {
                    String[] a = s.split(" ");
                    machines.add(a[0] + "    " + a[1] + " user(s)");
                }

            } catch(Exception e){
                // Closes the channel before rethrowing; the original cause is not kept.
                if (channel != null) channel.disconnect();
                throw new Exception("Getting idle lab machine list failed");
            }
            machines.add(Const.armHostName);
        }

        return machines;
    }

    // <---------------- Second layer -------------->
    // connect to specific machine in WebLab servers
    public static void connectToRemoteServer(String serverName) throws Exception {
        try {
            SessionFactory.getSessionManager().establishLayerTwoSession(serverName);
        } catch (Exception e) {
            selectedServerName = "null";
            throw new Exception("Connection failed");
        }
        selectedServerName = serverName;
        isConnected = true;
    }

    // disconnect from remote server
    public static void disconnectRemoteServer() {
        if(null != SessionFactory.getSessionManager().getLayerOneSession()){
            SessionFactory.getSessionManager().getLayerOneSession().disconnect();
        }
        if(null != SessionFactory.getSessionManager().getLayerTwoSession()){
            SessionFactory.getSessionManager().getLayerTwoSession().disconnect();
        }
    }

    // <---------------- Specific ARM server connection -------------->
    // connect to ARM server, takes username and password from UI
    public static void connectToARMServer(String serverName, String username, String password) throws Exception {
        Const.run255Remote = Const.run255Arm;
        Const.as255Remote = Const.as255Arm;
        Const.rootFolderNameRemote = Const.rootFolderNameArm;

        SessionFactory.getSessionManager().setArmSessionInfo(username, password);

        try {
            SessionFactory.getSessionManager().establishLayerTwoARMSession(serverName);
        } catch (Exception e) {
            throw new Exception("Connection failed");
        }
        selectedServerName = serverName;
        isConnected = true;
    }


    // <---------------- General logic functions -------------->
    // return the name of logged in machine
    public static String getLoggedInMachineName(){
        return selectedServerName;
    }


    // <---------------- Local method -------------->


    public static void connectToLocalServer(String username, String password) throws Exception{
        SessionFactory.getSessionManager().setLocalSessionInfo(username, password);

        try {
            SessionFactory.getSessionManager().establishLocalSession();
        } catch (Exception e) {
            throw new Exception("Permission denied, please try again");
        }
        selectedServerName = "localhost";
        isConnected = true;
    }
}
