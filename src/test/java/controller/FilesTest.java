/*
 * Exercises the file browser and the course tools against a lab machine, over one remote login
 * made before all tests. Most tests first build a fresh folder of files on the server with
 * Lab.folder. They then refresh the tree and pick items with Lab.select, pass the items to a
 * FileBrowser prepare method, and open the matching FXML view with Lab.view. The view is driven by
 * firing its buttons and polling its labels or text areas on the FX thread until the work ends.
 * Results are checked both in the view and on the server through one-shot shell commands.
 */
package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import model.Comm;
import model.FileBrowser;
import model.FileNode;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file browser and the course tools on a lab machine
 */
class FilesTest {

    /**
     * The login is static and runs once per class, so every test and every Comm.sendOneTimeCommand
     * here uses the same session.
     */
    @BeforeAll
    static void login() throws Exception {
        Lab.remoteLogin();
    }

    /**
     * The folder path is written out as cs255 here rather than taken from Const, so it points at
     * the folder Lab.folder("files", ...) builds only while the course root is named cs255.
     */
    private static String server(String command) {
        return Comm.sendOneTimeCommand("cd ~/cs255/files && " + command);
    }

    /**
     * Code areas are placed in the views wrapped in a VirtualizedScrollPane, so the node taken
     * from a pane has to be unwrapped; any other node type throws ClassCastException.
     */
    private static CodeArea codeArea(Object scrollPane) {
        return (CodeArea) ((VirtualizedScrollPane<?>) scrollPane).getContent();
    }

    /**
     * Selecting the row alone would not run handlers that listen for clicks, so a synthetic click
     * follows on the FX thread.
     */
    private static void select(Map<String, Object> view, String list, int index) throws Exception {
        Lab.onFx(() -> {
            ListView<?> listView = (ListView<?>) view.get(list);
            listView.getSelectionModel().select(index);
            // Arguments after the button are click count 1, then shift, control, alt and meta up,
            // primary button down, middle and secondary up, synthesized true, no popup trigger,
            // not still since press, and no pick result.
            listView.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    @Test
    void fileBrowserShowsFoldersExecutablesAndFiles() throws Exception {
        // Arguments alternate name and text, so this makes a.s and notes.txt, both empty.
        Lab.folder("tree", "a.s", "", "notes.txt", "");
        Comm.sendOneTimeCommand("cd ~/cs255/tree && mkdir sub && cp /bin/true tool.arm");
        // With no paths, select only refreshes the browser and returns an empty list.
        Lab.select();
        TreeItem<FileNode> root = FileBrowser.getRoot();
        assertEquals(FileBrowser.getPWD(), root.getValue().fullPath);
        TreeItem<FileNode> files = root.getChildren().stream().filter(i -> i.getValue().fullFileName.equals("tree")).findFirst().get();
        assertTrue(files.getValue().isDir);
        // A trailing * marks entries the browser flags as executable, so the order and the flags
        // are checked in one list.
        java.util.List<String> names = files.getChildren().stream().map(i -> i.getValue().fullFileName + (i.getValue().isExe ? "*" : "")).toList();
        // The subfolder comes before the files, and the files follow in name order; only the
        // copied binary carries the executable flag.
        assertEquals(java.util.List.of("sub", "a.s", "notes.txt", "tool.arm*"), names);

        // The file is created outside the browser, and Lab.select refreshes before searching; an
        // item that is still not found makes select fail with a NullPointerException.
        Comm.sendOneTimeCommand("touch ~/cs255/tree/new.s");
        assertTrue(Lab.select("tree/new.s").get(0).treeItem.getValue().fullPath.endsWith("/cs255/tree/new.s"));
    }

    @Test
    void editSavesWithABackupAndRestorePutsItBack() throws Exception {
        Lab.folder("files", "notes.txt", "hello\n", "a.s", "");
        FileBrowser.prepareEditFile(Lab.select("files/notes.txt"));
        Map<String, Object> editor = Lab.view("EditorView");
        // The editor loads the file asynchronously, so the test waits for this status before
        // reading the text.
        Lab.waitFor(() -> "File is ready for editing".equals(((Label) editor.get("editorStatusLB")).getText()));
        CodeArea code = codeArea(((AnchorPane) editor.get("editorAP")).getChildren().get(0));
        assertEquals("hello\n", code.getText());
        assertTrue(((Label) editor.get("lastModifiedLB")).getText().startsWith("  Last modified on server: "));

        // Text changes to a CodeArea must happen on the FX thread, hence onFx.
        Lab.onFx(() -> {
            code.replaceText("bye\n");
            return null;
        });
        Lab.press(editor, "editorSaveBT");
        Lab.waitFor(() -> "Upload Complete".equals(((Label) editor.get("editorStatusLB")).getText()));
        assertEquals("bye", server("cat notes.txt").trim());
        // The save leaves the previous text under .bak/<today as yyyymmdd>/notes.txt.<suffix>; the
        // glob matches whatever suffix was used.
        assertEquals("hello", server("cat .bak/$(date +%Y%m%d)/notes.txt.*").trim());

        FileBrowser.prepareRestoreFile(Lab.select("files/notes.txt"));
        Map<String, Object> restore = Lab.view("RestoreView");
        ListView<?> revisions = (ListView<?>) restore.get("revisionLV");
        Lab.waitFor(() -> revisions.getItems().size() == 1);
        // A revision is listed as the file name plus a millisecond timestamp, for example
        // "notes.txt (2000-01-02 03:04:05.678)".
        assertTrue(revisions.getItems().get(0).toString().matches("notes\\.txt \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\)"));
        // Clicking the revision loads its text into the preview, which should hold the backed-up
        // "hello".
        select(restore, "revisionLV", 0);
        CodeArea preview = codeArea(((TitledPane) restore.get("codePreviewTP")).getContent());
        Lab.waitFor(() -> preview.getText().equals("hello\n"));
        Lab.press(restore, "restoreBT");
        Lab.waitFor(() -> ((Label) restore.get("codePreviewLB")).getText().startsWith("notes.txt has been successfully restored from: notes.txt ("));
        assertEquals("hello", server("cat notes.txt").trim());
    }

    @Test
    void restoreOfAFileNeverSavedListsNoBackups() throws Exception {
        Lab.folder("fresh", "a.s", "");
        Comm.sendOneTimeCommand("cp /bin/true ~/cs255/fresh/tool.arm");
        FileBrowser.prepareRestoreFile(Lab.select("fresh/a.s"));
        // Passing true asks for the list of backups; a file that was never saved has none.
        assertTrue(FileBrowser.loadRestoreFileList(true).isEmpty());
        // The copied binary is not a restorable file, so the prepare step throws before any view
        // opens.
        Exception exe = assertThrows(Exception.class, () -> FileBrowser.prepareRestoreFile(Lab.select("fresh/tool.arm")));
        assertEquals("Please select restorable file to restore", exe.getMessage());
    }

    private static Map<String, Object> compile(String... files) throws Exception {
        FileBrowser.prepareCompileFile(Lab.select(files));
        Map<String, Object> compiler = Lab.view("CompileView");
        Lab.press(compiler, "compileBT");
        // Compiling runs in the background and the text area reads "Processing..." until it
        // finishes.
        Lab.waitFor(() -> !((TextArea) compiler.get("errorFileTA")).getText().equals("Processing..."));
        return compiler;
    }

    @Test
    void compileShowsTheListFileOrTheErrors() throws Exception {
        Lab.folder("files", "a.s", Lab.PROGRAM, "bad.s", "        mov     r0,\n",
                "hi.c", "int main(void) { return 0; }\n", "notes.txt", "");
        Map<String, Object> asm = compile("files/a.s");
        // The compiler box follows the file's extension, so a .s file picks "asm".
        assertEquals("asm", ((ComboBox<?>) asm.get("compilerCB")).getValue());
        assertEquals("Compiled successfully\nPlease refresh the file browser.", ((TextArea) asm.get("errorFileTA")).getText());
        assertTrue(codeArea(((TitledPane) asm.get("listFileTP")).getContent()).getText().contains("0500A0E3"));
        // The executable is written next to the source with the .arm extension.
        assertTrue(server("test -x a.arm && echo yes").contains("yes"));

        Map<String, Object> bad = compile("files/bad.s");
        assertTrue(((TextArea) bad.get("errorFileTA")).getText().contains("bad.s:1: Error"));
        assertTrue(FileBrowser.isErrorOccurs());

        Map<String, Object> c = compile("files/hi.c");
        // For C sources the default option chosen is c11.
        assertEquals("c11", ((ComboBox<?>) c.get("compilerOptionCB")).getValue());
        assertTrue(((TextArea) c.get("errorFileTA")).getText().startsWith("Compiled successfully"));
        // The C output is named without an extension, and file reports it as an ARM binary.
        assertTrue(server("file hi").contains("ARM"));

        Exception text = assertThrows(Exception.class, () -> FileBrowser.prepareCompileFile(Lab.select("files/notes.txt")));
        assertEquals("File notes.txt is not compilable", text.getMessage());
    }

    /** Choose the section and type the project code of a course tool dialog */
    private static void ask(Map<String, Object> view, int section, String project) throws Exception {
        // select(int) picks by index, so a section of 1 means the second entry of the combo box.
        Lab.onFx(() -> {
            ((ComboBox<?>) view.get("sectionNumberCB")).getSelectionModel().select(section);
            ((TextField) view.get("projectCodeTF")).setText(project);
            return null;
        });
    }

    @Test
    void turninStoresTheFileAndGivesAReceipt() throws Exception {
        Lab.folder("files", "a.s", "        mov     r0, #1\n");
        FileBrowser.prepareTurninFile(Lab.select("files/a.s"));
        Map<String, Object> turnin = Lab.view("TurninView");
        // The preview pane has no content until the file has been read.
        Lab.waitFor(() -> ((TitledPane) turnin.get("codePreviewTP")).getContent() != null);
        assertEquals("        mov     r0, #1\n", codeArea(((TitledPane) turnin.get("codePreviewTP")).getContent()).getText());
        ask(turnin, 1, "pj1");
        Lab.press(turnin, "turninBT");
        TextArea result = (TextArea) turnin.get("turninResultTA");
        Lab.waitFor(() -> !result.getText().equals("Processing..."));
        assertTrue(result.getText().startsWith("Turn-in receipt"), result.getText());
        assertTrue(result.getText().contains("project: pj1"));
        // With section index 1 the test expects the file under the cs255001 account, in a folder
        // for the project and the NetID.
        assertEquals("        mov     r0, #1", Comm.sendOneTimeCommand("cat /home/cs255001/submissions/pj1/student/a.s").stripTrailing());
    }

    @Test
    void prepareMakesTheProjectOnce() throws Exception {
        // Removing pj2 first lets the first round succeed however earlier runs left the folder.
        Comm.sendOneTimeCommand("rm -rf ~/cs255/pj2");
        Map<String, Object> prepare = Lab.view("PrepareView");
        TextArea result = (TextArea) prepare.get("prepareResultTA");
        // Two rounds: the first creates the project, and the second must be refused because it
        // already exists.
        for (int i = 0; i < 2; i++) {
            ask(prepare, 2, "pj2");
            Lab.press(prepare, "prepareBT");
            Lab.waitFor(() -> !result.getText().equals("Processing..."));
            if (i == 0) {
                assertTrue(result.getText().startsWith("Prepared pj2 in /home/student/cs255/pj2"), result.getText());
                assertTrue(Comm.sendOneTimeCommand("cat ~/cs255/pj2/pj2.s").contains("DataEnd:"));
            }
        }
        // After the loop the area holds the second round's refusal.
        assertEquals("Failed to execute prepare script because pj2 already found in your directory", result.getText());
    }

    @Test
    void extensionRequestIsRecordedOnce() throws Exception {
        // Deleting the record makes the first request new; index 3 is expected to map to the
        // cs255003 account.
        Comm.sendOneTimeCommand("rm -f /home/cs255003/extensions/pj3.student");
        Map<String, Object> reqext = Lab.view("ReqextView");
        TextArea result = (TextArea) reqext.get("reqextResultTA");
        // Expected messages, in order: the first request is recorded and the repeat is reported as
        // already recorded.
        for (String expected : new String[] {"Extension request recorded: student for pj3", "Extension request of student for pj3 is already recorded"}) {
            ask(reqext, 3, "pj3");
            Lab.press(reqext, "reqextBT");
            Lab.waitFor(() -> !result.getText().equals("Processing..."));
            assertTrue(result.getText().startsWith(expected), result.getText());
        }
    }
}
