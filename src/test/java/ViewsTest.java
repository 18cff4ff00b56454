/*
 * Starts the program's windows and checks what they show at start or after a few clicks. Alerts
 * are answered and their texts collected, so startup needs no hand input. The main window test
 * checks the title, the settings file named in the first alert and that no updater window appears.
 * Other tests check the file tree's click-order badges, the updater against a local HTTP server
 * and against an unreachable one, the help pages, and the course tool dialogs' checks. Const
 * fields are static and some tests overwrite them, so those values stay changed for any test that
 * runs afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import controller.EgtapiController;
import controller.Lab;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import model.Const;
import model.FileNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program starts and its windows open
 */
class ViewsTest {

    /**
     * Runs once before any test; every test below depends on the setup Lab.fx() performs.
     */
    @BeforeAll
    static void start() {
        Lab.fx();
    }

    /** Start the program as Main does, answering the settings alert with OK as a user does */
    private static Stage startMain(ArrayList<String> alerts) throws Exception {
        // Each alert that is answered adds its text to the list, so the caller can check the
        // texts, such as the settings file path in the first one.
        return Lab.answering(alerts, () -> {
            Stage primary = new Stage();
            new Main().start(primary);
            return primary;
        });
    }

    @Test
    void mainWindowStartsWithTheSettingsOfEProperties() throws Exception {
        ArrayList<String> alerts = new ArrayList<>();
        // Window.getWindows() covers the whole JVM, so the count taken before start is compared
        // afterwards instead of zero; windows left open by other tests do not affect the check.
        long updaters = updaterWindows();
        Stage stage = startMain(alerts);

        assertEquals("Egtapi (Emory Graphical Tool for Assembler Programming Instruction) v20200117", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertTrue(alerts.get(0).endsWith("E.properties"));
        assertEquals("localhost", Const.remoteGatewayHost);
        // Save debug waits for a loaded program, as the other debugging controls do
        assertTrue(stage.getScene().lookup("#saveDebugBT").isDisabled());
        // the update server holds this version: no updater window, though its view loads
        assertEquals(updaters, updaterWindows());
        // No updater window opened, so its FXML is loaded directly to show that the view itself
        // still loads.
        Lab.onFx(() -> new FXMLLoader(Main.class.getResource("/resources/fxml/UpdaterView.fxml")).load());
    }

    @Test
    @SuppressWarnings("unchecked")
    void fileBrowserSelectionKeepsTheClickOrder() throws Exception {
        TreeView<FileNode> tree = (TreeView<FileNode>) startMain(new ArrayList<>()).getScene().lookup("#fileTV");
        ArrayList<String> order = Lab.onFx(() -> {
            // The root takes row 0 and is expanded, so rows 1 to 3 are a.s, b.s and c.s.
            TreeItem<FileNode> root = new TreeItem<>(new FileNode("/home/student/cs255"));
            for (String name : new String[] {"a.s", "b.s", "c.s"}) {
                root.getChildren().add(new TreeItem<>(new FileNode("/home/student/cs255/" + name)));
            }
            root.setExpanded(true);
            tree.setRoot(root);
            tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            // a click, then two ctrl-clicks
            tree.getSelectionModel().clearAndSelect(3);
            tree.getSelectionModel().select(1);
            tree.getSelectionModel().select(2);
            ArrayList<String> clicked = new ArrayList<>();
            // The controller's static list is expected to hold the items in selection order, each
            // graphic a StackPane whose second child is the number badge; badge plus name gives
            // "1c.s", "2a.s", "3b.s".
            for (EgtapiController.MyTreeItem item : EgtapiController.myTreeItemLinkedList) {
                Text badge = (Text) ((StackPane) item.treeItem.getGraphic()).getChildren().get(1);
                clicked.add(badge.getText() + item.treeItem.getValue().fullFileName);
            }
            return clicked;
        });
        assertEquals(java.util.List.of("1c.s", "2a.s", "3b.s"), order);
    }

    private static long updaterWindows() throws Exception {
        // Updater windows are told apart by a #newVersionLB node in their scene.
        return Lab.onFx(() -> Window.getWindows().stream().filter(window -> window.getScene().lookup("#newVersionLB") != null).count());
    }

    @Test
    void updaterOffersANewerVersionAndDownloadsIt() throws Exception {
        // 300000 zero bytes serve as the jar; the flag sits in an array so the handler lambda can
        // read a value the test changes later.
        byte[] jar = new byte[300000];
        boolean[] drop = {false};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in current_version gets buildVersion + 1 as text, so the updater sees
            // a newer version; any other path gets the jar.
            byte[] body = exchange.getRequestURI().getPath().endsWith("current_version")
                    ? String.valueOf(Const.buildVersion + 1).getBytes(StandardCharsets.UTF_8) : jar;
            // HEAD gets only headers: Content-Length carries the full size, and -1 tells
            // HttpServer to send no body.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                // With drop set, 1000 of the announced 300000 jar bytes are written; the version
                // reply is always sent in full.
                exchange.getResponseBody().write(body, 0, drop[0] && body == jar ? 1000 : body.length);
            }
            exchange.close(); // short of the length: the connection drops
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        // Both URLs now point at the local server, which listens on a free port chosen at bind
        // time (port 0).
        Const.updaterCurrentVersionUrl = url + "current_version";
        Const.updateDir = url;
        Path downloaded = Path.of("target", Const.updateJarFileNameNew);
        Files.deleteIfExists(downloaded);
        try {
            Map<String, Object> updater = Lab.view("UpdaterView");
            assertEquals(String.valueOf(Const.buildVersion), ((Label) updater.get("currentVersionLB")).getText());
            assertEquals(String.valueOf(Const.buildVersion + 1), ((Label) updater.get("newVersionLB")).getText());

            Lab.press(updater, "updateBT");
            // restartSP becoming visible marks a finished download; the file must then hold all
            // 300000 bytes.
            Lab.waitFor(() -> ((Node) updater.get("restartSP")).isVisible());
            assertEquals(jar.length, Files.size(downloaded));

            // the connection drops part way: said so, and no restart offered
            drop[0] = true;
            // A fresh view makes a second attempt, this time with the truncated body.
            Map<String, Object> dropped = Lab.view("UpdaterView");
            Lab.press(dropped, "updateBT");
            Lab.waitFor(() -> ((Node) dropped.get("optionLB")).isVisible());
            assertEquals("Download incomplete, please try again", ((Label) dropped.get("optionLB")).getText());
            assertFalse(((Node) dropped.get("restartSP")).isVisible());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop(0);
        }
    }

    @Test
    void updaterSaysWhenTheServerIsUnreachable() throws Exception {
        // Port 1 is expected to refuse the connection; the view reports this on load and keeps
        // buttonSP hidden.
        Const.updaterCurrentVersionUrl = "http://localhost:1/current_version";
        Map<String, Object> updater = Lab.view("UpdaterView");
        assertEquals("Failed getting version number, Please check your Internet connection!",
                ((Label) updater.get("optionLB")).getText());
        assertFalse(((Node) updater.get("buttonSP")).isVisible());
    }

    @Test
    void helpShowsItsLocalPages() throws Exception {
        Map<String, Object> help = Lab.view("HelpView");
        // WebView pages load asynchronously, so the titles are polled instead of read at once.
        Lab.waitFor(() -> "Introduction".equals(((WebView) help.get("view1")).getEngine().getTitle()));
        Lab.waitFor(() -> "About".equals(((WebView) help.get("view10")).getEngine().getTitle()));
    }

    @Test
    void courseToolDialogsAskForSectionAndProject() throws Exception {
        // "prepare" becomes PrepareView with ids prepareResultTA and prepareBT, and "reqext"
        // follows the same rule.
        for (String tool : new String[] {"prepare", "reqext"}) {
            String name = Character.toUpperCase(tool.charAt(0)) + tool.substring(1);
            Map<String, Object> dialog = Lab.view(name + "View");
            TextArea result = (TextArea) dialog.get(tool + "ResultTA");
            Lab.press(dialog, tool + "BT");
            assertEquals("section number cannot be empty", result.getText());
            // Selecting section index 1 and firing in one step moves the error to the project
            // code, showing the section is checked first.
            Lab.onFx(() -> {
                ((ComboBox<?>) dialog.get("sectionNumberCB")).getSelectionModel().select(1);
                ((Button) dialog.get(tool + "BT")).fire();
                return null;
            });
            assertEquals("project code cannot be empty", result.getText());
        }
    }
}
