/*
 * Shows a read-only, highlighted preview of the file to be turned in and submits it with a section
 * number and project code. On open, FileBrowser.loadTurninFileContent runs on a worker thread.
 * When it succeeds, the local temporary file named by FileBrowser.localTurninTmpFile is read into
 * the code area and the highlighting subscription is created. turnin validates its inputs and runs
 * FileBrowser.turnin in the background, then shows either FileBrowser's result text or the error
 * message.
 */
package controller;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;

import model.FileBrowser;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.reactfx.Subscription;

public class TurninController {
    @FXML
    private CodeArea codeArea = new CodeArea();
    @FXML
    private VirtualizedScrollPane<CodeArea> vPane = new VirtualizedScrollPane<>(codeArea);
    @FXML
    private Button turninBT;
    @FXML
    private TitledPane codePreviewTP;
    @FXML
    private TextField projectCodeTF;
    @FXML
    private ComboBox<String> sectionNumberCB;
    @FXML
    private TextArea turninResultTA;
    /**
     * Assigned only in the load-success handler, so it stays null when loading fails or the window
     * is closed first.
     */
    private Subscription cleanupWhenNoLongerNeedIt;

    @FXML
    private void initialize() {
        // Wrapping keeps long result or error messages inside the visible area.
        turninResultTA.setWrapText(true);
        sectionNumberCB.getItems().addAll("0", "1", "2", "3");

        Task<Void> loadTurninFileContentTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.loadTurninFileContent();
                return null;
            }
        };

        loadTurninFileContentTask.setOnSucceeded(event -> {
            try {
                // The file is read on the FX thread after the task ends; decoding as US-ASCII
                // turns any byte above 127 into a replacement character.
                byte[] bytes = Files.readAllBytes(Paths.get(FileBrowser.localTurninTmpFile.getPath()));
                String strLine = new String(bytes, StandardCharsets.US_ASCII);

                codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
                codeArea.setEditable(false);

                // The subscription is set up before replaceText, so the inserted text triggers
                // highlighting 500 ms later using FileBrowser.remoteTurninFileExt.
                cleanupWhenNoLongerNeedIt = codeArea
                        .multiPlainChanges()
                        .successionEnds(Duration.ofMillis(500))
                        .subscribe(ignore -> codeArea.setStyleSpans(0, Util.computeHighlighting(codeArea.getText(),FileBrowser.remoteTurninFileExt)));

                codeArea.replaceText(0, 0, strLine);
            } catch (Exception e) {
                // Any read or setup failure puts a fixed message in the preview instead.
                codeArea.replaceText(0, 0, "Error loading turn in file content");
            }
            // Placed after the try so the preview pane is attached whether the file was read or
            // not.
            codePreviewTP.setContent(vPane);
        });

        // When the background load fails, the error goes to the result area and the preview pane
        // is never attached.
        loadTurninFileContentTask.setOnFailed(e -> {
            turninResultTA.setText(loadTurninFileContentTask.getException().getMessage());
        });

        new Thread(loadTurninFileContentTask).start();
    }

    /**
     * Needs a chosen section and a non-empty project code; either missing value is reported and
     * nothing is submitted.
     */
    @FXML
    private void turnin() {
        String sectionNumber = sectionNumberCB.getSelectionModel().getSelectedItem();
        if (sectionNumber == null) {
            turninResultTA.setText("section number cannot be empty");
            return;
        }
        String projectCode = projectCodeTF.getText();
        if (projectCode.isEmpty()) {
            turninResultTA.setText("project code cannot be empty");
            return;
        }

        // Locked until a handler runs, so one turn-in is in flight at a time.
        turninBT.setDisable(true);
        turninResultTA.setText("Processing...");

        Task<Void> turninTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.turnin(sectionNumber, projectCode);
                return null;
            }
        };

        turninTask.setOnSucceeded(e -> {
            // The result text is pulled from FileBrowser after success rather than returned by the
            // task.
            turninResultTA.setText(FileBrowser.getTurninResultContent());
            turninBT.setDisable(false);
        });

        turninTask.setOnFailed(e -> {
            turninResultTA.setText(turninTask.getException().getMessage());
            turninBT.setDisable(false);
        });

        new Thread(turninTask).start();
    }

    public void close() {
        // the subscription only exists once the turn in file has been loaded
        if (cleanupWhenNoLongerNeedIt != null)
            cleanupWhenNoLongerNeedIt.unsubscribe();
        ((Stage) turninBT.getScene().getWindow()).close();
    }
}
