/*
 * Drives the login dialog from LoginView.fxml on the FX thread, in a fresh window for each test,
 * by typing into its fields, firing its buttons and double-clicking rows of its server list. Three
 * paths are covered: remote mode through the gateway to a lab machine, the ARM host with its own
 * account, and local mode. A successful login shows as the window closing, after which shell
 * commands through Comm run over the new connection.
 */
package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import model.Comm;
import model.Const;
import model.FileBrowser;
import model.Login;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logging in through the login dialog: remote mode, the ARM host, local mode
 */
class LoginTest {
    /**
     * The fx:id namespace of the dialog opened by the current test; open replaces it.
     */
    private Map<String, Object> dialog;
    /**
     * Kept so tests can wait for the window to close, which is how a successful connection shows.
     */
    private Stage stage;

    /**
     * No test here logs in through Lab.remoteLogin, so the toolkit and properties have to be set
     * up here before any dialog loads.
     */
    @BeforeAll
    static void start() throws Exception {
        Lab.fx();
        Lab.settings();
    }

    private void open() throws Exception {
        Lab.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/LoginView.fxml"));
            stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            dialog = loader.getNamespace();
            return null;
        });
    }

    private void type(String field, String text) throws Exception {
        Lab.onFx(() -> {
            ((TextInputControl) dialog.get(field)).setText(text);
            return null;
        });
    }

    /**
     * The status is read in the same FX task right after firing, so it catches validation messages
     * set at once; results of background work need Lab.waitFor instead.
     */
    private String press(String button) throws Exception {
        return Lab.onFx(() -> {
            ((Button) dialog.get(button)).fire();
            return status();
        });
    }

    private String status() {
        return ((Label) dialog.get("loginStatusLB")).getText();
    }

    @SuppressWarnings("unchecked")
    private ListView<String> servers() {
        return (ListView<String>) dialog.get("serverRemoteLV");
    }

    private void gateway(String password) throws Exception {
        type("usernameRemoteTF", Lab.NETID);
        type("passwordRemotePF", password);
        press("connectRemoteBT");
    }

    /**
     * The first row starting with the name is chosen, so "lab2" matches "lab2    0 user(s)"; get()
     * throws if no row matches.
     */
    private void doubleClick(String server) throws Exception {
        Lab.onFx(() -> {
            servers().getSelectionModel().select(servers().getItems().stream().filter(s -> s.startsWith(server)).findFirst().get());
            // Same synthetic primary click as a single click, but with a click count of 2.
            servers().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    @Test
    void remoteModeListsTheLabMachinesAndConnects() throws Exception {
        open();
        // Fields are checked in order, so an empty NetID is reported before the password.
        assertEquals("NetID cannot be empty", press("connectRemoteBT"));
        type("usernameRemoteTF", Lab.NETID);
        assertEquals("Password cannot be empty", press("connectRemoteBT"));

        gateway("wrong");
        // A wrong password is rejected by the gateway in the background, so the status is polled.
        Lab.waitFor(() -> "NetID and password do not match".equals(status()));

        gateway(Lab.PASSWORD);
        Lab.waitFor(() -> servers().getItems().size() == 3);
        // Each lab machine is listed with its user count, and the ARM host is listed by its name
        // alone.
        assertEquals(java.util.List.of("lab1    2 user(s)", "lab2    0 user(s)", Const.armHostName), servers().getItems());

        doubleClick("lab2");
        Lab.waitFor(() -> !stage.isShowing());
        assertEquals("lab2", Login.getLoggedInMachineName());
        assertEquals("student", Comm.sendOneTimeCommand("whoami").trim());
    }

    @Test
    void armHostAsksForItsOwnAccount() throws Exception {
        open();
        gateway(Lab.PASSWORD);
        Lab.waitFor(() -> servers().getItems().size() == 3);
        doubleClick(Const.armHostName);
        // Choosing the ARM host does not close the dialog; it shows the ARM account fields
        // instead.
        assertEquals("Please enter ARM username and password to continue", status());
        assertTrue(((javafx.scene.Node) dialog.get("armSP")).isVisible());

        assertEquals("Username cannot be empty", press("connectArmBT"));
        type("usernameArmTF", "pi");
        type("passwordArmPF", "raspberry255");
        press("connectArmBT");
        Lab.waitFor(() -> !stage.isShowing());
        assertEquals("pi", Comm.sendOneTimeCommand("whoami").trim());
        // After the ARM login the run255 path is set under that account's home.
        assertEquals("/home/pi/run255", Const.run255Remote);
    }

    @Test
    void localModeConnectsToThisMachine() throws Exception {
        open();
        assertEquals("Username cannot be empty", press("connectLocalBT"));
        type("usernameLocalTF", Lab.NETID);
        type("passwordLocalPF", Lab.PASSWORD);
        // The field is emptied so that its check fails.
        type("run255LocalTF", "");
        assertEquals("GDB path cannot be empty", press("connectLocalBT"));
        type("run255LocalTF", "/home/labtool/run255");
        // A relative root folder that does not exist on this machine, used by the final check.
        type("rootFolderLocalTF", "nosuch/cs255");
        press("connectLocalBT");
        Lab.waitFor(() -> !stage.isShowing());
        assertEquals("localhost", Login.getLoggedInMachineName());
        assertEquals("student", Comm.sendOneTimeCommand("whoami").trim());
        // The test expects as255 in the same folder as the run255 path that was typed in.
        assertEquals("/home/labtool/as255", Const.as255Remote);
        // a root folder that can't be made: the file browser says so rather than work elsewhere
        Error error = assertThrows(ExceptionInInitializerError.class, FileBrowser::getPWD);
        // The error names the root folder and passes on the SFTP failure.
        assertEquals("Error opening the root folder nosuch/cs255 on the server: SSH_FX_NO_SUCH_FILE: No such file", error.getMessage());
    }
}
