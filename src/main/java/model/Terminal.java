package model;

import java.io.InputStream;
import java.io.PrintStream;

import com.jcraft.jsch.ChannelShell;

/**
 * Terminal is the remote shell of the terminal pane
 */
public class Terminal {
    private static PrintStream ps; // We use this object to send commands to the shell
    private static InputStream in; // We use this object to read what the shell prints

    static {
        // Opened when this class is first used, on the session to the machine the student works on
        try {
            // This runs once, on first use of the class, so the layer two session must already be
            // connected. On failure the message is printed and ps and in stay null.
            ChannelShell channel = (ChannelShell) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("shell");
            channel.setPtyType("dumb"); // A plain terminal: no escape sequences in the text area
            in = channel.getInputStream();
            ps = new PrintStream(channel.getOutputStream());
            channel.connect();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private Terminal() {}

    /**
     * Get what the shell prints
     * @return the shell's output stream
     */
    public static InputStream getInput() {return in;}

    /**
     * Send a command line to the shell
     * @param command command
     */
    public static void send(String command) {
        // The newline ends the command line, and flush sends it at once.
        ps.print(command + "\n");
        ps.flush();
    }
}
