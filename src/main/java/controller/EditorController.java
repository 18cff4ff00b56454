/*
 * Edits one remote file through a local temporary copy. initialize() has FileBrowser fetch the
 * file on a background thread, then reads FileBrowser.localEditTmpFile as UTF-8 into a CodeArea
 * with syntax highlighting. save() writes the text back to that file and has FileBrowser upload
 * it; saveToLocal() copies it to a path the user picks. A hash of the text, taken at load and
 * after each save, lets close() ask before discarding changes, and an uploading flag makes close()
 * refuse while a save runs.
 */
package controller;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

import model.FileBrowser;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.reactfx.Subscription;

public class EditorController {

    /**
     * Created here and attached to editorAP inside vPane by initialize().
     */
    @FXML private CodeArea codeArea = new CodeArea();
    @FXML private VirtualizedScrollPane<CodeArea> vPane = new VirtualizedScrollPane<>(codeArea);
    @FXML private Button editorSaveBT;
    @FXML private Label lastModifiedLB;
    @FXML private Label editorStatusLB;
    @FXML private StackPane editWaitSP;
    @FXML private Label editWaitLB;
    @FXML private AnchorPane editorAP;
    @FXML private Slider slider;

    private Subscription cleanupWhenNoLongerNeedIt;
    /**
     * String.hashCode of the text at the last load or save, compared in close(). A changed text
     * with an equal hash would pass as unchanged.
     */
    private int textHashFromLastSave;
    /**
     * True from the start of an upload task until it succeeds or fails.
     */
    private boolean isUploading = false;
    private final ChangeListener<Number> fontSizeListener =
            (observable, oldValue, newValue) -> codeArea.setStyle(String.format("-fx-font-size: %sem;",newValue));

    @FXML
    private void initialize(){
        // The overlay is hidden only on success; if the load fails, it stays up showing "Error".
        editWaitSP.setVisible(true);
        editWaitLB.setText("Loading file from server ...");

        // Zero anchors on all four sides make the scroll pane fill editorAP.
        editorAP.getChildren().add(vPane);
        AnchorPane.setTopAnchor(vPane,0.0);
        AnchorPane.setRightAnchor(vPane,0.0);
        AnchorPane.setLeftAnchor(vPane,0.0);
        AnchorPane.setBottomAnchor(vPane,0.0);
        Task<Void> task = new Task<Void>() {
            @Override protected Void call() throws Exception {
                FileBrowser.loadEditFileContent();
                return null;
            }
        };

        // Runs on the FX thread once FileBrowser has fetched the file into the temporary copy.
        task.setOnSucceeded(event -> {
            try{
                byte[] bytes = Files.readAllBytes(Paths.get(FileBrowser.localEditTmpFile.getPath()));
                String text = new String(bytes, StandardCharsets.UTF_8);
                codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
                // Subscribing before inserting the text means the initial load is highlighted. The
                // rules are chosen by the remote file's extension and run again 500 ms after edits
                // stop.
                cleanupWhenNoLongerNeedIt = codeArea
                        .multiPlainChanges()
                        .successionEnds(Duration.ofMillis(500))
                        .subscribe(ignore -> codeArea.setStyleSpans(0, Util.computeHighlighting(codeArea.getText(),FileBrowser.remoteEditFileExt)));

                codeArea.replaceText(0, 0, text);
            }catch (Exception e){
                editorStatusLB.setText("File format error");
                editWaitLB.setText("Error");
                return;
            }

            // The baseline is taken while the CodeArea holds exactly the loaded file.
            textHashFromLastSave = codeArea.getText().hashCode();
            lastModifiedLB.setText("  Last modified on server: "+FileBrowser.getEditFileLastModifyTime());

            editWaitSP.setVisible(false);
            editorStatusLB.setText("File is ready for editing");
        });

        task.setOnFailed(event -> {
            editorStatusLB.setText(task.getException().getMessage());
            editWaitLB.setText("Error");
        });
        new Thread(task).start();
    }

    @FXML
    private void save() {
        // The button stays disabled until the task ends either way, so uploads cannot overlap.
        editorSaveBT.setDisable(true);
        editorStatusLB.setText("Uploading (Do not close this window)");

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                isUploading = true;
                // Writes the current text to the shared temporary file in UTF-8, the same encoding
                // used for loading, before the upload is started.
                FileWriter fileWriter = new FileWriter(FileBrowser.localEditTmpFile, StandardCharsets.UTF_8);
                fileWriter.write(codeArea.getText());
                fileWriter.close();
                FileBrowser.uploadEditFile();
                return null;
            }
        };

        task.setOnSucceeded(event -> {
            // The baseline moves only on success, so close() still warns after a failed upload.
            textHashFromLastSave = codeArea.getText().hashCode();
            isUploading = false;
            editorStatusLB.setText("Upload Complete");
            lastModifiedLB.setText("  Last modified on server: "+FileBrowser.getEditFileLastModifyTime());
            editorSaveBT.setDisable(false);
        });

        // The warning blocks until it is dismissed, and only then is the save button enabled
        // again.
        task.setOnFailed(event -> {
            isUploading = false;
            editorStatusLB.setText("ERROR: file failed to upload.");
            final Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("ERROR: file failed to upload.\n"+
                    "Your current progress has NOT been saved to the server!");
            alert.setWidth(400);
            alert.setResizable(true);
            alert.setContentText("Please try to upload again or save the file to your local machine.\n");
            alert.showAndWait();
            editorSaveBT.setDisable(false);
        });
        new Thread(task).start();
    }

    @FXML
    private void saveToLocal() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose save location");
        fileChooser.setInitialFileName(FileBrowser.remoteEditFileName);
        File selectedFile = fileChooser.showSaveDialog(codeArea.getScene().getWindow());
        // Null means the dialog was cancelled, and nothing is written.
        if (selectedFile != null) {
            try{
                // Refreshes the temporary file first, then copies it over any existing file at the
                // chosen path.
                FileWriter fileWriter = new FileWriter(FileBrowser.localEditTmpFile, StandardCharsets.UTF_8);
                fileWriter.write(codeArea.getText());
                fileWriter.close();

                Files.copy( FileBrowser.localEditTmpFile.toPath(), selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING );

                Platform.runLater(() -> editorStatusLB.setText("Saved to " + selectedFile.getAbsolutePath()));
                // Counts as a save for close(): with the baseline updated, close() will not
                // prompt, even though the server copy may differ.
                textHashFromLastSave = codeArea.getText().hashCode();
            }catch (Exception e) {
                Platform.runLater(() -> editorStatusLB.setText("Error, cannot save to selected location"));
            }
        }
    }

    @FXML
    private void changeFontSize() {
        // Removing before adding keeps a single listener however often the slider fires this
        // handler.
        slider.valueProperty().removeListener(fontSizeListener);
        slider.valueProperty().addListener(fontSizeListener);
    }


    /**
     * Returns false and consumes the event to keep the window open; returns true to let it close.
     */
    public boolean close(WindowEvent event){
        if (isUploading) {
            final Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText(null);
            alert.setContentText("Do not close editor during the uploading");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();

            event.consume();
            return false;
        }

        try {
            // OK, or dismissing the dialog with no choice, goes on to close; only Cancel keeps the
            // window open.
            if (codeArea.getText().hashCode() != textHashFromLastSave) {
                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

                Button yesbtn = (Button)alert.getDialogPane().lookupButton(ButtonType.OK);
                Button nobtn = (Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL);
                nobtn.setStyle("-fx-base: -fx-default-button");
                yesbtn.setText("Close Anyway");
                yesbtn.setStyle("-fx-background-color: #ff6e64;");

                alert.setHeaderText("File has been modified, save before closing");
                alert.initModality(Modality.APPLICATION_MODAL);
                Optional<ButtonType> optional =  alert.showAndWait();

                if (optional.isPresent() && optional.get() == ButtonType.CANCEL) {
                    event.consume();
                    return false;
                }
                // The highlighting subscription is dropped on every path that lets the window
                // close.
                cleanupWhenNoLongerNeedIt.unsubscribe();
            } else {
                cleanupWhenNoLongerNeedIt.unsubscribe();
            }
            return true;
        }catch (Exception e){
            return true;
        }
    }
}
