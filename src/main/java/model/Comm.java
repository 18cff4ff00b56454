package model;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.Scanner;

/**
 * Objects for communicating to remote GDB
 *
 * Description:
 *      Object to send local GDB commands to remote server
 */
public class Comm {
    private static PrintStream ps; // We use this object to send commands to remote GDB
    private static Scanner scanner; // We use this object to read results from remote GDB
    private static InputStream in;

    static {
        // This static initializer is executed at run time when this class has been loaded
        try {
            // An interactive channel is required to send commands to remote GDB
            ChannelShell channel = (ChannelShell) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("shell");
            // The "dumb" terminal type asks for output without cursor control sequences, so
            // replies arrive as plain lines.
            channel.setPtyType("dumb");
            Pipe pipe = Pipe.open(); // JSch's own pipe drops the channel when data comes after its last reader thread ended
            channel.setOutputStream(Channels.newOutputStream(pipe.sink()));
            in = Channels.newInputStream(pipe.source());
            scanner = new Scanner(in);

            OutputStream out = channel.getOutputStream();
            ps = new PrintStream(out);

            // Connected only after both streams are attached, so no early output is lost.
            channel.connect();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    public static void sendCommand(String command) {
        try {
            ps.print(command + "\n");
            ps.flush();
        } catch (Exception e) {
            System.out.println("sendCommand(): " + e.getMessage());
        }
    }

    /**
     * Leaves the command buffered until a later flush, so several commands can go out together.
     */
    public static void sendCommandNoFlush(String command) {
        try {
            ps.print(command + "\n");
        } catch (Exception e) {
            System.out.println("sendCommand(): " + e.getMessage());
        }
    }

    public static void sendCtrlC() {
        try {
            // Byte 3 is Ctrl-C, which interrupts the running program.
            ps.write(3);
            ps.flush();
        } catch (Exception e) {
            System.out.println("sendCtrlC(): " + e.getMessage());
        }
    }

    /**
     * Runs on its own exec channel, so the shell stream that getResult reads is untouched; on
     * error it returns whatever output was collected so far.
     */
    public static String sendOneTimeCommand(String command) {
        StringBuilder result = new StringBuilder();
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("exec");
            channel.setCommand(command);
            InputStream in = channel.getInputStream();
            channel.connect();
            Scanner scanner = new Scanner(in);
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                result.append(line);
                result.append(System.lineSeparator());
            }
            channel.disconnect();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (channel != null) channel.disconnect();
        }
        return result.toString();
    }

    /**
     * Return the current result sent to scanner from gdb
     *
     * @return result
     */
    public static String getResult() {
        try {
            StringBuilder builder = new StringBuilder();
            String line = "";

            // Blocks until a line equal to Const.MARKER arrives; the marker line is consumed but
            // not returned.
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();

                // A way to determine whether gdb is done responding
                if (line.equals(Const.MARKER)) {
                    break;
                } else {
                    builder.append(line).append(System.lineSeparator());
                }
            }

            return builder.toString();
        } catch (Exception e) {
            // Any failure yields the sentinel that checkError reports as "infinite-loop".
            return "infinite-loop";
        }
    }

    /**
     * Method to check if a result message something went wrong.
     * There are some cases for that:
     * 1) Infinite loop
     * 2) Segmentation fault
     * 3) Illegal instruction
     * 4) Trace trap
     *
     * @param result result from gdb
     * @return null if everything is ok, a string message otherwise
     */
    public static String checkError(String result) {
        if (result.equals("infinite-loop")) return "infinite-loop";

        // When a program crashes (trap or interruption)
        if (result.contains("SIGILL") || result.contains("trap") || result.contains("SIGSEGV")) {
            // Returns only the lines that name the signal or trap.
            Scanner scanner = new Scanner(result);
            StringBuilder builder = new StringBuilder();

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains("SIGILL") || line.contains("trap") || line.contains("SIGSEGV")) {
                    builder.append(line);
                    builder.append(System.lineSeparator());
                }
            }
            scanner.close();

            return builder.toString();
        }

        // Check if source file has been updated
        if (result.contains("Source file is more recent than executable")) {
            // Set boolean to true for further warning
            Instruction.sourceFileUpdated = true;

            Instruction.showBanner = true;
        }

        // null means no error; the stale-source warning only sets flags.
        return null;
    }
}
