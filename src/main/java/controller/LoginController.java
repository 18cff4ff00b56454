/*
 * Runs the login window, which offers three ways to connect: remote, ARM and local. The remote
 * path first authenticates to the gateway, then fills a list of idle lab machines, and a
 * double-click on one connects to it. Picking the ARM host in that list instead swaps in a second
 * credential pane handled by connectArm. Local mode is enabled only on Linux. Every call into
 * Login runs in a JavaFX Task on a new thread, and its succeeded or failed handler runs back on
 * the FX thread to update the status label, re-enable controls on failure, or close the stage on
 * success.
 */
package controller;

import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import model.Const;
import model.Login;

public class LoginController {
    @FXML
    private Label loginStatusLB;
    @FXML
    private ListView<String> serverRemoteLV;
    @FXML
    private TextField usernameRemoteTF;
    @FXML
    private TextField usernameLocalTF;
    @FXML
    private TextField usernameArmTF;
    @FXML
    private TextField run255LocalTF;
    @FXML
    private TextField as255LocalTF;
    @FXML
    private TextField rootFolderLocalTF;
    @FXML
    private PasswordField passwordRemotePF;
    @FXML
    private PasswordField passwordLocalPF;
    @FXML
    private PasswordField passwordArmPF;
    @FXML
    private Button connectRemoteBT;
    @FXML
    private Button connectLocalBT;
    @FXML
    private Button connectArmBT;
    @FXML
    private Tab remoteModeTab;
    @FXML
    private Tab localModeTab;
    /**
     * remoteSP and armSP share one area and are swapped by visibility: remoteSP is shown at start
     * and armSP once the ARM host is chosen in the list.
     */
    @FXML
    private StackPane remoteSP;
    @FXML
    private StackPane armSP;



    /**
     * Called by the FXML loader after the fields are injected; sets the starting pane, the local
     * tab state and the list's double-click handler.
     */
    @FXML
    private void initialize() {
        remoteSP.setVisible(true);
        armSP.setVisible(false);

        // The os.name check is a case-insensitive substring match; on any other system the tab is
        // disabled and relabelled, and the local path fields keep whatever the FXML gave them.
        if (!System.getProperty("os.name").toLowerCase().contains("linux")) {
            localModeTab.setDisable(true);
            localModeTab.setText("Local Mode (linux only)");
        } else {
            // Prefills the local tool paths and root folder from Const defaults so the user only
            // edits them when they differ.
            run255LocalTF.setText(Const.run255Local);
            as255LocalTF.setText(Const.as255Local);
            rootFolderLocalTF.setText(Const.rootFolderNameLocal);

        }

        serverRemoteLV.setOnMouseClicked(event -> {             // connect to the selected server
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                // Only a primary-button double click acts; single clicks just move the selection.
                if (event.getClickCount() == 2) {
                    if (serverRemoteLV.getSelectionModel().getSelectedItem() == null) return;

                    // Keeps the text before the first space as the hostname, e.g. "host1 idle"
                    // gives "host1"; an entry with no space is used whole.
                    String hostname = serverRemoteLV.getSelectionModel().getSelectedItem().split(" ", 2)[0];
                    // The ARM host is not connected here; its credentials are asked for in armSP
                    // and the connection is started by connectArm.
                    if (hostname.equals(Const.armHostName)) {
                        remoteSP.setVisible(false);
                        armSP.setVisible(true);
                        // Disabling the list stops a second host being picked while this one is
                        // pending; for the ARM case it is re-enabled by connectArm's failure
                        // handler.
                        serverRemoteLV.setDisable(true);
                        loginStatusLB.setText("Please enter ARM username and password to continue");
                    } else {
                        serverRemoteLV.setDisable(true);
                        loginStatusLB.setText("Connecting to " + hostname);

                        // Any exception from connectToRemoteServer makes the task fail, and the
                        // failure handler shows its message.
                        Task<Void> task = new Task<>() {
                            @Override
                            protected Void call() throws Exception {
                                Login.connectToRemoteServer(hostname);
                                return null;
                            }
                        };

                        // On success the login stage is closed, reached through any control in its
                        // scene.
                        task.setOnSucceeded(e -> {
                            loginStatusLB.setText("Connected to " + hostname);
                            ((Stage) connectRemoteBT.getScene().getWindow()).close();
                        });

                        task.setOnFailed(e -> {
                            loginStatusLB.setText(task.getException().getMessage());
                            // Re-enabling the list lets the user double-click another machine
                            // after a failed attempt.
                            serverRemoteLV.setDisable(false);
                        });

                        new Thread(task).start();
                    }
                }
            }
        });
    }

    /**
     * Bound to the remote connect button and also reached from onEnterReleased. It chains two
     * background tasks, gateway login then the idle-machine fetch, and the second is created only
     * inside the first one's success handler.
     */
    @FXML
    private void connectRemote() {

        // Validation returns before any control is disabled, so an empty field leaves nothing to
        // restore.
        if (usernameRemoteTF.getText().length() == 0) {
            loginStatusLB.setText("NetID cannot be empty");
            return;
        }
        if (passwordRemotePF.getText().length() == 0) {
            loginStatusLB.setText("Password cannot be empty");
            return;
        }

        // Disabling the button also blocks onEnterReleased, which checks it before starting
        // another connection.
        connectRemoteBT.setDisable(true);
        localModeTab.setDisable(true);
        // disable local mode tab while connecting remotely
        loginStatusLB.setText("Connecting to " + Const.remoteGatewayHostName + " ...");

        Task<Void> connectJumpServerTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The field objects themselves are handed to Login, not their text.
                Login.connectJumpServer(usernameRemoteTF, passwordRemotePF);
                return null;
            }
        };

        // Credentials are locked only after the gateway accepts them, then the list fetch starts
        // on its own thread.
        connectJumpServerTask.setOnSucceeded(e -> {
            usernameRemoteTF.setDisable(true);
            passwordRemotePF.setDisable(true);
            loginStatusLB.setText("Getting idle lab machine list...");

            Task<ArrayList<String>> getServerListTask = new Task<>() {
                @Override
                protected ArrayList<String> call() throws Exception {
                    return Login.getIdleLabMachine();
                }
            };

            getServerListTask.setOnSucceeded(f -> {
                // The returned names are appended to the list that the double-click handler reads.
                serverRemoteLV.getItems().addAll(getServerListTask.getValue());
                loginStatusLB.setText("Double click to select a server!");
            });

            // Restores every control this method disabled, including the credential fields locked
            // after gateway success.
            getServerListTask.setOnFailed(f -> {
                loginStatusLB.setText(getServerListTask.getException().getMessage());
                usernameRemoteTF.setDisable(false);
                passwordRemotePF.setDisable(false);
                connectRemoteBT.setDisable(false);
                localModeTab.setDisable(false);
            });

            new Thread(getServerListTask).start();
        });

        // Gateway failure leaves the credential fields editable, since they are disabled only on
        // success, and restores the button and local tab.
        connectJumpServerTask.setOnFailed(e -> {
            loginStatusLB.setText(connectJumpServerTask.getException().getMessage());
            connectRemoteBT.setDisable(false);
            localModeTab.setDisable(false);
        });

        new Thread(connectJumpServerTask).start();
    }

    /**
     * Bound to the ARM pane's connect button, shown after the ARM host was picked; checks for
     * non-empty credentials, then connects in the background.
     */
    @FXML
    private void connectArm() {
        if (usernameArmTF.getText().length() == 0) {
            loginStatusLB.setText("Username cannot be empty");
            return;
        }
        if (passwordArmPF.getText().length() == 0) {
            loginStatusLB.setText("Password cannot be empty");
            return;
        }

        connectArmBT.setDisable(true);
        loginStatusLB.setText("Connecting to " + Const.armHostName + "...");

        Task<Void> connectArmTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The field text is read inside call(), on the worker thread, at the moment the
                // task runs.
                Login.connectToARMServer(Const.armHostName,usernameArmTF.getText(),passwordArmPF.getText());
                return null;
            }
        };

        connectArmTask.setOnSucceeded(e -> {
            usernameArmTF.setDisable(true);
            passwordArmPF.setDisable(true);
            connectArmBT.setDisable(true);
            loginStatusLB.setText("Connected to " + Const.armHostName);
            ((Stage) connectArmBT.getScene().getWindow()).close();
        });

        // Re-enabling the server list lets the user pick another host; the ARM pane stays visible.
        connectArmTask.setOnFailed(e -> {
            loginStatusLB.setText(connectArmTask.getException().getMessage());
            connectArmBT.setDisable(false);
            serverRemoteLV.setDisable(false);
        });

        new Thread(connectArmTask).start();
    }

    /**
     * Checks five fields in order and stops at the first empty one. Each path that passes is
     * trimmed and stored in Const before the next check, so earlier paths are already stored even
     * when a later field is empty.
     */
    @FXML
    private void connectLocal() {
        if (usernameLocalTF.getText().length() == 0) {
            loginStatusLB.setText("Username cannot be empty");
            return;
        }
        if (passwordLocalPF.getText().length() == 0) {
            loginStatusLB.setText("Password cannot be empty");
            return;
        }
        if (run255LocalTF.getText().length() == 0) {
            loginStatusLB.setText("GDB path cannot be empty");
            return;
        } else {
            // The emptiness check is on the untrimmed text, so a value of only spaces passes and
            // is stored as an empty string after trim.
            Const.run255Remote = run255LocalTF.getText().trim();
        }
        if (as255LocalTF.getText().length() == 0) {
            loginStatusLB.setText("Assembler path cannot be empty");
            return;
        } else {
            Const.as255Remote = as255LocalTF.getText().trim();
        }
        if (rootFolderLocalTF.getText().length() == 0) {
            loginStatusLB.setText("Egtapi root folder cannot be empty");
            return;
        } else {
            Const.rootFolderNameRemote = rootFolderLocalTF.getText().trim();
        }

        connectLocalBT.setDisable(true);
        // The remote tab stays disabled while the local attempt runs and is re-enabled only by the
        // failure handler.
        remoteModeTab.setDisable(true);

        loginStatusLB.setText("Connecting to localhost...");

        Task<Void> connectLocalTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Login.connectToLocalServer(usernameLocalTF.getText(), passwordLocalPF.getText());
                return null;
            }
        };

        // Inputs are locked, then the stage is closed; connectRemoteBT is used to reach the stage
        // because it sits in the same scene.
        connectLocalTask.setOnSucceeded(e -> {
            usernameLocalTF.setDisable(true);
            passwordLocalPF.setDisable(true);
            run255LocalTF.setDisable(true);
            as255LocalTF.setDisable(true);
            rootFolderLocalTF.setDisable(true);
            loginStatusLB.setText("Connected to localhost");
            ((Stage) connectRemoteBT.getScene().getWindow()).close();
        });

        connectLocalTask.setOnFailed(e -> {
            loginStatusLB.setText(connectLocalTask.getException().getMessage());
            connectLocalBT.setDisable(false);
            remoteModeTab.setDisable(false);
        });

        new Thread(connectLocalTask).start();
    }

    /**
     * Key-release handler for the remote credential fields; Enter starts connectRemote only while
     * its button is enabled.
     */
    @FXML
    private void onEnterReleased(KeyEvent event) {          // when pressed enter in username and password, connect to remote server
        if (event.getCode().equals(KeyCode.ENTER) && !connectRemoteBT.isDisabled()) // not while connecting
            connectRemote();
    }

    /**
     * Public so the window's owner can call it: the remote server is disconnected through Login
     * before the stage closes.
     */
    public void close() {
        Login.disconnectRemoteServer();                   // when login stage is closed, disconnect server
        ((Stage) connectRemoteBT.getScene().getWindow()).close();
    }
}
