/*
 * Runs the updater window. On load, it reads the remote build number and compares it with
 * Const.buildVersion. It then either reports a failure, offers the update after probing the new
 * jar with a HEAD request for its length, or sets isUpToDate. update() downloads the jar on one
 * background thread while a second thread polls the written file size to drive the progress bar.
 * Both threads share the isDownloading and isDownloadFinished flags, and close() deletes an
 * unfinished download.
 */
package controller;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import model.Const;

import org.apache.commons.io.IOUtils;

public class UpdaterController {
    @FXML
    private Button updateBT;

    @FXML
    private Button cancelBT;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private StackPane progressSP;

    @FXML
    private StackPane versionInfoSP;

    @FXML
    private StackPane buttonSP;

    @FXML
    private StackPane restartSP;

    @FXML
    private Label currentVersionLB;

    @FXML
    private Label newVersionLB;

    @FXML
    private Label progressLB;

    @FXML
    private Label optionLB;

    @FXML
    private Label downloadLB;

    private int remoteVersion;
    private int length;
    /**
     * Starts true so that a close() before any download, including the one from initialize(),
     * deletes nothing; update() clears it, and only a complete transfer sets it again.
     */
    private boolean isDownloadFinished = true;
    /**
     * Volatile because the download thread writes it and the polling thread's loop reads it; the
     * poller stops once it turns false.
     */
    private volatile boolean isDownloading;
    boolean isUpToDate;

    @FXML
    private void initialize() {
        progressSP.setVisible(false);
        versionInfoSP.setVisible(true);
        buttonSP.setVisible(true);
        restartSP.setVisible(false);
        optionLB.setVisible(false);
        currentVersionLB.setText(String.valueOf(Const.buildVersion));
        try {
            // Any failure here, from the network or from text that is not an integer, becomes -1,
            // which the next branch treats as an error.
            remoteVersion = Integer.parseInt(IOUtils.toString(new URL(Const.updaterCurrentVersionUrl), StandardCharsets.UTF_8));
        } catch (Exception e) {
            remoteVersion = -1;
        }

        if (remoteVersion == -1) {
            // Something went wrong
            newVersionLB.setText("null");
            buttonSP.setVisible(false);
            optionLB.setVisible(true);
            optionLB.setText("Failed getting version number, Please check your Internet connection!");
        } else if (remoteVersion > Const.buildVersion) {
            newVersionLB.setText(String.valueOf(remoteVersion));
            try {
                // The URL must match the one used in update(). A HEAD request fetches only
                // headers, and getContentLength() gives -1 when the server sends no length.
                HttpURLConnection connection = (HttpURLConnection) new URL(Const.updateDir + remoteVersion +  "/" + Const.updateJarFileName).openConnection();
                connection.setRequestMethod("HEAD");
                connection.connect();

                length = connection.getContentLength();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Needs manual update
                    buttonSP.setVisible(false);
                    optionLB.setVisible(true);
                    optionLB.setText("The new version requires you to manually download the entire Egtapi from www.downloads.example");
                }
            } catch (Exception e) {
                buttonSP.setVisible(false);
                optionLB.setVisible(true);
                optionLB.setText("Update error, Please check your Internet connection!");
            }

        } else {
            // Already up to date: no window is shown
            isUpToDate = true;
            close();
        }
    }


    /**
     * The exponent is the floor of log base unit; with si=true, 1,500,000 gives exp 2, prefix 'M'
     * and "1.5 MB", while binary mode turns 2048 into "2.0 KiB".
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including a length of -1, return plain bytes such as "-1 B".
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @FXML
    public void update() {
        progressSP.setVisible(true);
        versionInfoSP.setVisible(false);

        // Download the jar file
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try (ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(Const.updateDir + remoteVersion +  "/" + Const.updateJarFileName).openStream())) {
                    // The new jar goes into the parent directory of the location UpdaterController
                    // was loaded from, the same path close() deletes.
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(UpdaterController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + "/" + Const.updateJarFileNameNew);

                    // Polls the written size and reports the progress while the file is written
                    Task<Void> progressTask = new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            // Loops without pausing, posting each reading to the FX thread; for
                            // example, 250,000 of 1,000,000 bytes gives 0.25, and an unknown
                            // length of -1 gives a negative value.
                            while (isDownloading) {
                                double percent = (float) fileOutputStream.getChannel().size()/length;
                                long size = fileOutputStream.getChannel().size();
                                Platform.runLater(() -> {
                                    progressBar.setProgress(percent);
                                    progressLB.setText(humanReadableByteCount(size, true) + "/" + humanReadableByteCount(length, true));
                                });
                            }
                            // The poller closes the stream only after the writer's finally block
                            // clears isDownloading.
                            fileOutputStream.close();
                            // On failure, isDownloadFinished stays false, so the finished view is
                            // skipped.
                            if (!isDownloadFinished) return null;

                            Platform.runLater(() -> {
                                downloadLB.setText("Finished!");
                                updateBT.setDisable(false);
                                buttonSP.setVisible(false);
                                restartSP.setVisible(true);
                            });
                            return null;
                        }
                    };
                    // Started before the transfer so that progress appears while the file is
                    // written.
                    new Thread(progressTask).start();

                    // Write the file, all of it where the server gives its length
                    long written = fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                    // transferFrom with Long.MAX_VALUE reads until the stream ends; a count that
                    // differs from a known length means the file was cut short, and an unknown
                    // length of -1 accepts any count.
                    if (length >= 0 && written != length) throw new Exception("Download incomplete, please try again");
                    // Written before the volatile write in finally, so a poller that sees
                    // isDownloading false also sees this true.
                    isDownloadFinished = true;
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        buttonSP.setVisible(false);
                        optionLB.setVisible(true);
                        optionLB.setText(e.getMessage());
                    });
                } finally {
                    isDownloading = false;
                }

                return null;
            }
        };

        // Both flags are set before the thread starts, so the poller's loop does not exit at once.
        isDownloadFinished = false;
        isDownloading = true;
        new Thread(task).start();

    }

    @FXML
    public void close() {
        // Any download not marked finished, whether failed or still running, has its partial file
        // removed.
        if (!isDownloadFinished) {
            // Remove half finished jar
            try {
                Files.deleteIfExists(Paths.get(new File(UpdaterController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), Const.updateJarFileNameNew));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

        }

        if (cancelBT.getScene() != null) { // none while the view loads
            ((Stage)cancelBT.getScene().getWindow()).close();
        }
    }

    @FXML
    public void restart() {
        // Platform.exit() ends JavaFX, and System.exit(0) then ends the whole process.
        Platform.exit();
        System.exit(0);
    }
}
