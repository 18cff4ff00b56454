/*
 * Collects a section number and a project code, then runs FileBrowser.prepare on a worker thread.
 * The result area shows FileBrowser's prepare output on success or the exception message on
 * failure. The button is disabled during the run and re-enabled by both handlers, so this window
 * has one prepare in flight at a time.
 */
package controller;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import model.FileBrowser;

public class PrepareController {
    @FXML
    private Button prepareBT;
    @FXML
    private TextField projectCodeTF;
    @FXML
    private ComboBox<String> sectionNumberCB;
    @FXML
    private TextArea prepareResultTA;

    @FXML
    private void initialize() {
        // Fixed section choices; nothing is selected at start, so prepare reports an error until
        // one is picked.
        sectionNumberCB.getItems().addAll("0", "1", "2", "3");
    }

    @FXML
    private void prepare() {
        String sectionNumber = sectionNumberCB.getSelectionModel().getSelectedItem();
        if (sectionNumber == null) {
            prepareResultTA.setText("section number cannot be empty");
            return;
        }
        String projectCode = projectCodeTF.getText();
        // isEmpty is tested on the raw text, so a code of only spaces is passed on unchanged.
        if (projectCode.isEmpty()) {
            prepareResultTA.setText("project code cannot be empty");
            return;
        }

        prepareBT.setDisable(true);

        prepareResultTA.setText("Processing...");
        Task<Void> prepareTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.prepare(sectionNumber, projectCode);
                return null;
            }
        };

        prepareTask.setOnSucceeded(e -> {
            // The output is fetched from FileBrowser on the FX thread after the task succeeds,
            // instead of being returned by the task.
            prepareResultTA.setText(FileBrowser.getPrepareResultContent());
            prepareBT.setDisable(false);
        });

        prepareTask.setOnFailed(e -> {
            prepareResultTA.setText(prepareTask.getException().getMessage());
            prepareBT.setDisable(false);
        });

        new Thread(prepareTask).start();
    }

    public void close() {
        ((Stage) prepareBT.getScene().getWindow()).close();
    }
}
