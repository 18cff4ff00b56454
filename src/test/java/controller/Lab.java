package controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import model.Comm;
import model.Const;
import model.FileBrowser;
import model.FileNode;
import model.Login;
import model.Property;

/**
 * Test helper: the stand-in lab host of stubs/setup, reached the way the program reaches it
 */
public class Lab {
    static final String NETID = "student";
    static final String PASSWORD = "student255";

    /** Start the JavaFX toolkit once, kept running when the test closes its last window */
    public static void fx() {
        // startup throws IllegalStateException once the toolkit runs, so each test class can call
        // this. Without setImplicitExit(false), closing the last window would end the toolkit, and
        // later runLater tasks would never run.
        try {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    /** Run a task on the FX thread and wait for its result */
    public static <T> T onFx(Callable<T> task) throws Exception {
        // Through the FutureTask, an exception thrown by the task reaches the caller as an
        // ExecutionException. get gives up after 60 seconds with a TimeoutException.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(60, TimeUnit.SECONDS);
    }

    /** Wait up to a minute until a condition, read on the FX thread, holds */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // 600 checks with 100 ms pauses make about a minute. The sleep is on the test thread, so
        // the FX thread stays free to make progress between checks.
        for (int i = 0; i < 600; i++) {
            if (onFx(condition::getAsBoolean)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Open a view in a window of its own as the main window does, returning its fx:id namespace */
    public static Map<String, Object> view(String name) throws Exception {
        return onFx(() -> open(name));
    }

    /** The body of view, run on the FX thread; the namespace holds the view's controller as "controller" */
    static Map<String, Object> open(String name) throws Exception {
        // Views are loaded from /resources/fxml/ on the classpath.
        FXMLLoader loader = new FXMLLoader(Lab.class.getResource("/resources/fxml/" + name + ".fxml"));
        Stage stage = new Stage();
        stage.setScene(new Scene(loader.load()));
        stage.show();
        return loader.getNamespace();
    }

    /** Run a task on the FX thread, answering with OK the alerts it shows, as a user does; their texts go to alerts */
    public static <T> T answering(ArrayList<String> alerts, Callable<T> task) throws Exception {
        // An alert shown with showAndWait keeps the FX thread in a nested event loop. That loop
        // still runs runLater tasks, so polling through runLater can close it.
        Thread answer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Platform.runLater(() -> {
                    // The window list is copied because firing OK closes a window while the loop
                    // walks the list.
                    for (Window window : new ArrayList<>(Window.getWindows())) {
                        if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                            DialogPane pane = (DialogPane) window.getScene().getRoot();
                            // alerts is only written on the FX thread.
                            alerts.add(pane.getContentText());
                            ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        }
                    }
                });
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread never keeps the JVM alive.
        answer.setDaemon(true);
        answer.start();
        try {
            return onFx(task);
        } finally {
            // The interrupt runs even when the task throws. One pending poll may still run after
            // it.
            answer.interrupt();
        }
    }

    /** Fire a button of a view on the FX thread */
    public static void press(Map<String, Object> view, String button) throws Exception {
        onFx(() -> {
            ((Button) view.get(button)).fire();
            return null;
        });
    }

    /** Read E.properties as the main window does */
    public static void settings() throws Exception {
        new Property("E.properties").loadAllProperties();
    }

    /** Log in to lab1 through the gateway, as the login dialog's remote mode does */
    static void remoteLogin() throws Exception {
        // The toolkit is started first because the controls below are JavaFX controls.
        fx();
        settings();
        PasswordField password = new PasswordField();
        password.setText(PASSWORD);
        // The gateway login reads the NetID and password from controls, so fields are built just
        // for it.
        Login.connectJumpServer(new TextField(NETID), password);
        Login.connectToRemoteServer("lab1");
    }

    /** A fresh folder under the course root on the lab machine, holding the given files (name, text, ...) */
    static void folder(String folder, String... files) {
        String path = "~/" + Const.rootFolderNameRemote + "/" + folder;
        // The rm -rf gives each test only its own files. The && chain stops before any cat if
        // mkdir or cd fails.
        StringBuilder command = new StringBuilder("rm -rf " + path + " && mkdir -p " + path + " && cd " + path + "\n");
        // files holds name/text pairs, and an odd count throws ArrayIndexOutOfBoundsException. The
        // quoted delimiter keeps the shell from expanding $ or backticks in the text. A non-empty
        // text must end with a newline, or the closing EGTAPI shares its last line and the
        // here-document never ends. An empty text gives an empty file.
        for (int i = 0; i < files.length; i += 2) {
            command.append("cat > ").append(files[i]).append(" <<'EGTAPI'\n").append(files[i + 1]).append("EGTAPI\n");
        }
        Comm.sendOneTimeCommand(command.toString());
    }

    /** Refresh the file browser and select files by their paths under the root, as clicks in the tree do */
    static LinkedList<EgtapiController.MyTreeItem> select(String... paths) throws Exception {
        FileBrowser.refresh();
        LinkedList<EgtapiController.MyTreeItem> selected = new LinkedList<>();
        for (String path : paths) {
            // A path not found gives null, and item.getGraphic() then throws NullPointerException.
            TreeItem<FileNode> item = find(FileBrowser.getRoot(), FileBrowser.getRoot().getValue().fullPath + "/" + path);
            selected.add(new EgtapiController.MyTreeItem(item, item.getGraphic()));
        }
        return selected;
    }

    /**
     * Depth-first search for an exact match on fullPath. It returns null when nothing matches.
     */
    private static TreeItem<FileNode> find(TreeItem<FileNode> item, String fullPath) {
        if (item.getValue().fullPath.equals(fullPath)) return item;
        for (TreeItem<FileNode> child : item.getChildren()) {
            TreeItem<FileNode> found = find(child, fullPath);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * This source must assemble without errors for the compile test. Its last line ends with a
     * newline, as Lab.folder needs.
     */
    static final String PROGRAM = ""
            + "        .global main\n"
            + "        .text\n"
            + "main:\n"
            + "        mov     r0, #5\n"
            + "        ldr     r1, =x\n"
            + "        ldr     r2, [r1]\n"
            + "        add     r2, r2, r0\n"
            + "        str     r2, [r1]\n"
            + "        push    {r0, r1}\n"
            + "        bl      twice\n"
            + "        pop     {r0, r1}\n"
            + "Stop:\n"
            + "        nop\n"
            + "twice:\n"
            + "        add     r0, r0, r0\n"
            + "        bx      lr\n"
            + "CodeEnd:\n"
            + "        .data\n"
            + "DataStart:\n"
            + "x:      .word   -2\n"
            + "b:      .byte   0x80\n"
            + "        .align  2\n"
            + "f:      .float  1.5\n"
            + "msg:    .asciz  \"hello\"\n"
            + "        .align  2\n"
            + "arr:    .word   1, -2, 3\n"
            + "head:   .word   n1\n"
            + "n1:     .word   10, n2\n"
            + "n2:     .word   20, 0\n"
            + "DataEnd:\n";
}
