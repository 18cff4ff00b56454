/*
 * Collects a section number and a project code and runs FileBrowser.reqext on a worker thread. The
 * result area shows FileBrowser's reqext output on success or the exception message on failure.
 * The button is disabled while the task runs and re-enabled by either handler, which prevents a
 * second submission from this window.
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

public class ReqextController {
    @FXML
    private Button reqextBT;
    @FXML
    private TextField projectCodeTF;
    @FXML
    private ComboBox<String> sectionNumberCB;
    @FXML
    private TextArea reqextResultTA;

    @FXML
    private void initialize() {
        // The section list holds the fixed values 0 to 3 with no default selection, so reqext
        // refuses to run until one is chosen.
        sectionNumberCB.getItems().addAll("0", "1", "2", "3");
    }

    @FXML
    private void reqext() {
        String sectionNumber = sectionNumberCB.getSelectionModel().getSelectedItem();
        if (sectionNumber == null) {
            reqextResultTA.setText("section number cannot be empty");
            return;
        }
        String projectCode = projectCodeTF.getText();
        // Only a completely empty code is rejected; whitespace is not trimmed.
        if (projectCode.isEmpty()) {
            reqextResultTA.setText("project code cannot be empty");
            return;
        }

        reqextBT.setDisable(true);
        reqextResultTA.setText("Processing...");

        Task<Void> reqextTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.reqext(sectionNumber, projectCode);
                return null;
            }
        };

        reqextTask.setOnSucceeded(e -> {
            reqextBT.setDisable(false);
            // The displayed text comes from FileBrowser after success, not from the task's value.
            reqextResultTA.setText(FileBrowser.getReqextResultContent());
        });

        reqextTask.setOnFailed(e -> {
            reqextBT.setDisable(false);
            reqextResultTA.setText(reqextTask.getException().getMessage());
        });

        new Thread(reqextTask).start();
    }

    public void close() {
        ((Stage) reqextBT.getScene().getWindow()).close();
    }
}
