package model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * SessionManager holds the SSH sessions of the program:
 * layer one to the gateway, layer two to the machine the student works on
 */
public class SessionManager {
    private String username;
    private String password;
    private String armUsername;
    private String armPassword;
    private Session layerOneSession;
    private Session layerTwoSession;

    SessionManager() {}

    /**
     * Set the NetID and password used for the gateway and the lab machines
     * @param username NetID
     * @param password password
     */
    public void setSessionInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Set the username and password used for the ARM host
     * @param username ARM username
     * @param password ARM password
     */
    public void setArmSessionInfo(String username, String password) {
        armUsername = username;
        armPassword = password;
    }

    /**
     * Set the username and password used for the local machine
     * @param username local username
     * @param password local password
     */
    public void setLocalSessionInfo(String username, String password) {
        // The local session reuses the NetID fields, so it overwrites them.
        setSessionInfo(username, password);
    }

    /**
     * Connect to the gateway, its host key checked against Const.remoteGatewayHostKey
     * @throws Exception JSch's error, "Auth fail" for a wrong password
     */
    public void establishLayerOneSession() throws Exception {
        JSch jsch = new JSch();
        // The gateway key string is read as a known_hosts line, and that is the only host entry
        // JSch gets.
        jsch.setKnownHosts(new ByteArrayInputStream(Const.remoteGatewayHostKey.getBytes(StandardCharsets.UTF_8)));
        layerOneSession = jsch.getSession(username, Const.remoteGatewayHost, Const.remoteGatewayPort);
        layerOneSession.setPassword(password);
        // "yes" makes connect fail unless the gateway shows the stored key.
        layerOneSession.setConfig("StrictHostKeyChecking", "yes");
        // The second word of the known_hosts line is the key type. Asking only for it makes the
        // gateway present that kind of key.
        layerOneSession.setConfig("server_host_key", Const.remoteGatewayHostKey.split(" ")[1]);
        layerOneSession.connect();
    }

    /**
     * Connect to a lab machine through the gateway
     * @param serverName lab machine name, as the gateway knows it
     * @throws Exception connection error
     */
    public void establishLayerTwoSession(String serverName) throws Exception {
        // Local port 0 lets JSch pick a free port and return it. The new session connects there on
        // localhost and reaches serverName's port 22 through the gateway. The gateway session must
        // be connected first, and the new session replaces any earlier layer two session.
        layerTwoSession = openSession(username, password, "localhost",
                layerOneSession.setPortForwardingL(0, serverName, 22));
    }

    /**
     * Connect to the ARM host through the gateway
     * @param serverName ARM host name, as the gateway knows it
     * @throws Exception connection error
     */
    public void establishLayerTwoARMSession(String serverName) throws Exception {
        // This is the same tunnel, but to the ARM host's Const.armGatewayPort, with the ARM
        // credentials.
        layerTwoSession = openSession(armUsername, armPassword, "localhost",
                layerOneSession.setPortForwardingL(0, serverName, Const.armGatewayPort));
    }

    /**
     * Connect to this machine
     * @throws Exception connection error
     */
    public void establishLocalSession() throws Exception {
        // There is no gateway here: the session goes straight to port 22 on this machine.
        layerTwoSession = openSession(username, password, "localhost", 22);
    }

    private static Session openSession(String user, String pass, String host, int port) throws Exception {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(pass);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        return session;
    }

    /**
     * Get the gateway session
     * @return the session, null until made
     */
    public Session getLayerOneSession() {return layerOneSession;}

    /**
     * Get the session to the machine the student works on
     * @return the session, null until made
     */
    public Session getLayerTwoSession() {return layerTwoSession;}
}
