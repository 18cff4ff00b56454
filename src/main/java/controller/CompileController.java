/*
 * Runs a compile dialog. On load, initialize() fills the compiler list and preselects one from the
 * extension that FileBrowser reports, and a listener on that list swaps the option list and labels
 * to match. compile() checks the inputs and runs FileBrowser.compile on a background thread. Back
 * on the FX thread, it shows the compiler output or a success message and loads the listing text
 * into a read-only CodeArea with syntax highlighting. The font slider stays disabled until a
 * compile finishes. close() drops the highlighting subscription before closing the window.
 */
package controller;

import java.time.Duration;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import model.FileBrowser;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.reactfx.Subscription;

public class CompileController {
    /**
     * The CodeArea and its scroll pane are built here; compile() puts vPane into listFileTP only
     * after a successful compile.
     */
    @FXML private CodeArea codeArea = new CodeArea();
    @FXML private VirtualizedScrollPane<CodeArea> vPane = new VirtualizedScrollPane<>(codeArea );
    @FXML private Button compileBT;
    @FXML private AnchorPane listFileAP;
    @FXML private TitledPane listFileTP;
    @FXML private TextArea errorFileTA;
    @FXML private Slider changeFontSizeSlider;
    @FXML private Label compileFilesLB;
    @FXML private Label extensionLB;
    @FXML private Label compilerOptionLB;
    @FXML private Label customFileNameLB;
    @FXML private TextField executableFileNameTF;
    @FXML private ComboBox<String> compilerCB;
    @FXML private ComboBox<String> compilerOptionCB;
    /**
     * Holds the current highlighting subscription so that a later compile or close() can
     * unsubscribe it.
     */
    private Subscription cleanupWhenNoLongerNeedIt;
    /**
     * The slider value is used in em units, so a value of 1.5 produces the style "-fx-font-size:
     * 1.5em;".
     */
    private final ChangeListener<Number> codeAreaFontSizeListener =
            (observable, oldValue, newValue) -> codeArea.setStyle(String.format("-fx-font-size: %sem;",newValue));
    private final ChangeListener<Number> errorFileFontSizeListener =
            (observable, oldValue, newValue) -> errorFileTA.setStyle(String.format("-fx-font-size: %sem;",newValue));

    @FXML
    private void initialize(){
        compilerCB.getItems().addAll(
                "asm",
                "c",
                "java"
        );
        //Change different compile option based on compiler selection
        compilerCB.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals("asm")) {
                compilerOptionCB.getItems().clear();
                compilerOptionCB.getItems().addAll(
                        "armv4",
                        "armv4t",
                        "armv5",
                        "armv5t",
                        "armv6",
                        "armv6t2",
                        "armv7",
                        "armv7-a",
                        "armv7-m",
                        "armv7-r",
                        "armv7e-m");
                compilerOptionCB.getSelectionModel().select("armv6t2");

                // Shown next to the output name: ".arm" for asm, and blank for c and java.
                extensionLB.setText(".arm");
                compilerOptionLB.setText("Architecture:");
                customFileNameLB.setText("Output file name:");
                executableFileNameTF.setEditable(true);
                executableFileNameTF.setMouseTransparent(false);

            } if (newValue.equals("c")){
                compilerOptionCB.getItems().clear();
                compilerOptionCB.getItems().addAll(
                        "c89",
                        "c90",
                        "c99",
                        "c11"
                );
                compilerOptionCB.getSelectionModel().select("c11");

                extensionLB.setText("");
                compilerOptionLB.setText("Standard:");
                customFileNameLB.setText("Output file name:");
                executableFileNameTF.setEditable(true);
                executableFileNameTF.setMouseTransparent(false);

            } if (newValue.equals("java")){
                compilerOptionCB.getItems().clear();
                compilerOptionCB.getItems().addAll(
                        "6",
                        "7",
                        "8",
                        "9",
                        "10",
                        "11"
                );
                compilerOptionCB.getSelectionModel().select("11");

                extensionLB.setText("");
                compilerOptionLB.setText("VM version:");
                customFileNameLB.setText("Output directory name:");
            }
        });

        compileFilesLB.setText("The following file(s) will be compiled: " + FileBrowser.getCompileFiles());
        executableFileNameTF.setText(FileBrowser.getDefaultCompileFileName());

        // Maps the source extension to a compiler: "s" to asm, "c" to c and "java" to java. The
        // listener must already be registered here, because this selection is what fills the
        // option list. Any other extension leaves no compiler selected, and compile() then stops
        // with "Please select a compiler to compile".
        if (FileBrowser.getCompileFileExtension().equals("s")) {
            compilerCB.getSelectionModel().select("asm");
        } else if (FileBrowser.getCompileFileExtension().equals("c")){
            compilerCB.getSelectionModel().select("c");
        } else if (FileBrowser.getCompileFileExtension().equals("java")){
            compilerCB.getSelectionModel().select("java");
        }
        // There is no listing to resize yet; both task handlers enable the slider again.
        changeFontSizeSlider.setDisable(true);
    }


    @FXML
    private void compile() {
        // Checks the output name, then the compiler, then the option. Each failure writes a
        // message to errorFileTA and returns before any task is started.
        String executableFileName = executableFileNameTF.getText();
        if(executableFileName.isEmpty()){
            errorFileTA.setText("Output name filed cannot be empty");
            return;
        }

        String compiler = compilerCB.getSelectionModel().getSelectedItem();
        if(compiler == null || compiler.isEmpty()){
            errorFileTA.setText("Please select a compiler to compile");
            return;
        }

        String compilerOption = compilerOptionCB.getSelectionModel().getSelectedItem();
        if(compilerOption.isEmpty()){
            errorFileTA.setText("Please select a compiler option to compile");
            return;
        }

        // Disabling the button stops a second compile from starting while this one runs; both
        // handlers enable it again.
        compileBT.setDisable(true);
        errorFileTA.setText("Processing...");

        // FileBrowser.compile runs off the FX thread so the dialog stays responsive. Any exception
        // it throws sends the task to the onFailed handler.
        Task<Void> task = new Task<Void>() {
            @Override protected Void call() throws Exception {
                    FileBrowser.compile(executableFileName, compiler, compilerOption);
                    return null;
            }
        };

        // Runs on the FX thread. Empty compiler output is taken as a successful compile.
        task.setOnSucceeded(event -> {
            String compileResultContent = FileBrowser.getCompileResultContent();
            if (compileResultContent.isEmpty()){
                errorFileTA.setText("Compiled successfully\nPlease refresh the file browser.");
            }else{
                errorFileTA.setText(compileResultContent);
            }

            String listFileContent = FileBrowser.getListFileContent();
            codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
            codeArea.setEditable(false);

            // Without this unsubscribe, every repeated compile would stack another highlighter on
            // the same CodeArea.
            if (cleanupWhenNoLongerNeedIt != null) cleanupWhenNoLongerNeedIt.unsubscribe(); // the previous compile's
            // Highlighting runs again 500 ms after the last burst of text changes, and the
            // compiler name picks the rules in Util.computeHighlighting.
            cleanupWhenNoLongerNeedIt = codeArea
                    .multiPlainChanges()
                    .successionEnds(Duration.ofMillis(500))
                    .subscribe(ignore -> codeArea.setStyleSpans(0, Util.computeHighlighting(codeArea.getText(), compiler)));

            // The subscription already exists at this point, so inserting the listing text
            // triggers its first highlighting pass.
            codeArea.clear();
            codeArea.replaceText(0, 0, listFileContent);
            listFileTP.setContent(vPane);

            compileBT.setDisable(false);
            changeFontSizeSlider.setDisable(false);
        });

        // Shows the exception message from FileBrowser.compile, then re-enables the button and the
        // slider.
        task.setOnFailed(event -> {
            errorFileTA.setText(task.getException().getMessage());
            compileBT.setDisable(false);
            changeFontSizeSlider.setDisable(false);
        });

        new Thread(task).start();
    }

    @FXML
    private void changeFontSize() {
        // Removing before adding keeps exactly one listener on the slider, however many times this
        // handler fires.
        changeFontSizeSlider.valueProperty().removeListener(codeAreaFontSizeListener);
        changeFontSizeSlider.valueProperty().addListener(codeAreaFontSizeListener);

        // The error area follows the slider only when FileBrowser reports that an error occurred.
        if(FileBrowser.isErrorOccurs()){
            changeFontSizeSlider.valueProperty().removeListener(errorFileFontSizeListener);
            changeFontSizeSlider.valueProperty().addListener(errorFileFontSizeListener);
        }
    }



    public void close(){

        // Null when no compile has succeeded, since the subscription is only created in the
        // success handler.
        if (cleanupWhenNoLongerNeedIt != null) {
            cleanupWhenNoLongerNeedIt.unsubscribe();
        }
        Stage stage = (Stage) listFileAP.getScene().getWindow();
        stage.close();

    }
}
