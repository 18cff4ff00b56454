/*
 * Lists revisions of a file and restores a chosen one. On open, the revision list is fetched from
 * FileBrowser in the background. Clicking a revision loads its text into a read-only,
 * line-numbered code area whose highlighting is recomputed 500 ms after changes stop, and restore
 * uploads through FileBrowser. A StackPane with a label covers the preview to show status or
 * errors and is hidden once a revision's content loads, which is also when the restore button
 * becomes usable.
 */
package controller;

import java.time.Duration;
import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import model.FileBrowser;
import model.FileNode;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.reactfx.Subscription;

public class RestoreController {
    /**
     * Built at field initialisation and wrapped by vPane on the next field; initialize puts vPane
     * into the titled pane.
     */
    @FXML
    private CodeArea codeArea = new CodeArea();
    @FXML
    private VirtualizedScrollPane<CodeArea> vPane = new VirtualizedScrollPane<>(codeArea);
    @FXML
    private Button restoreBT;
    @FXML
    private StackPane codePreviewSP;
    @FXML
    private Label codePreviewLB;
    @FXML
    private TitledPane codePreviewTP;
    @FXML
    private ListView<FileNode> revisionLV;
    /**
     * Holds the highlighting subscription so close can stop it.
     */
    private Subscription cleanupWhenNoLongerNeedIt;

    @FXML
    private void initialize() {
        codePreviewLB.setText("Please select a file to preview");
        codePreviewSP.setVisible(true);
        restoreBT.setDisable(true);


        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        codeArea.setEditable(false);

        // successionEnds(500 ms) emits once no text change has arrived for 500 ms, so loading a
        // file causes one highlighting pass, coloured by the extension held in
        // FileBrowser.remoteRestoreFileExt.
        cleanupWhenNoLongerNeedIt = codeArea
                .multiPlainChanges()
                .successionEnds(Duration.ofMillis(500))
                .subscribe(ignore -> codeArea.setStyleSpans(0, Util.computeHighlighting(codeArea.getText(),FileBrowser.remoteRestoreFileExt)));

        codePreviewTP.setContent(vPane);

        // The revision list is fetched off the FX thread; its items are added to the list view in
        // the success handler back on the FX thread.
        Task<ArrayList<FileNode>> loadRemoteFileListTask = new Task<>() {
            @Override
            protected ArrayList<FileNode> call() throws Exception {
                return FileBrowser.loadRestoreFileList(true);
            }
        };

        loadRemoteFileListTask.setOnSucceeded(e -> {
            ArrayList<FileNode> files = loadRemoteFileListTask.getValue();

            for (FileNode node : files) revisionLV.getItems().add(node);

        });

        // The overlay keeps showing, now with an error, and restore stays disabled.
        loadRemoteFileListTask.setOnFailed(e -> {
            codePreviewSP.setVisible(true);
            codePreviewLB.setText("Error getting revision list");
            restoreBT.setDisable(true);
        });

        new Thread(loadRemoteFileListTask).start();

        // Any click with a selected item starts a load, including a repeat click on the current
        // item.
        revisionLV.setOnMouseClicked(event -> {
            if (revisionLV.getSelectionModel().getSelectedItem() == null) return;
            codePreviewLB.setText("Loading file from server .....");
            codePreviewSP.setVisible(true);
            restoreBT.setDisable(true);

            Task<String> loadFileContentFromServerTask = new Task<>() {
                @Override
                protected String call() throws Exception {
                    // The selection is read again inside call(), on the worker thread, and its
                    // fullPath names the revision to fetch.
                    return FileBrowser.loadRevisionFileContent(revisionLV.getSelectionModel().getSelectedItem().fullPath);
                }
            };

            loadFileContentFromServerTask.setOnSucceeded(e -> {
                codePreviewSP.setVisible(false);
                restoreBT.setDisable(false);
                // Clearing, then inserting at 0, replaces the previous preview; that change fires
                // the highlighting subscription.
                codeArea.clear();
                codeArea.replaceText(0, 0, loadFileContentFromServerTask.getValue());
            });

            // The preview is cleared so stale text from an earlier revision is not left behind the
            // error.
            loadFileContentFromServerTask.setOnFailed(e -> {
                codePreviewSP.setVisible(true);
                codePreviewLB.setText(loadFileContentFromServerTask.getException().getMessage());
                restoreBT.setDisable(true);
                codeArea.clear();
            });

            new Thread(loadFileContentFromServerTask).start();
        });
    }

    /**
     * The button and revision list are disabled during the upload, so the selection quoted in the
     * success message cannot change meanwhile.
     */
    @FXML
    private void restore() {
        restoreBT.setDisable(true);
        codePreviewLB.setText("Restoring " + FileBrowser.remoteRestoreFileName);
        codePreviewSP.setVisible(true);
        revisionLV.setDisable(true);

        Task<Void> restoreFileTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.uploadRestoreFile();
                return null;
            }
        };

        // On success the button and list stay disabled; the message names the target file and the
        // selected revision's fullFileName.
        restoreFileTask.setOnSucceeded(e -> {
            codePreviewLB.setText(FileBrowser.remoteRestoreFileName + " has been successfully restored from: " + revisionLV.getSelectionModel().getSelectedItem().  fullFileName);
        });

        restoreFileTask.setOnFailed(e -> {
            codePreviewLB.setText("Error: " + restoreFileTask.getException().getMessage());
            codePreviewSP.setVisible(true);
            restoreBT.setDisable(false);
            revisionLV.setDisable(false);
        });

        new Thread(restoreFileTask).start();
    }

    /**
     * Unsubscribes from the change stream before closing the stage.
     */
    public void close() {
        cleanupWhenNoLongerNeedIt.unsubscribe();
        ((Stage) restoreBT.getScene().getWindow()).close();

    }
}
