/*
 * Drives the main window of a debugging front end whose work runs on a remote machine through
 * Comm, Terminal and FileBrowser. Each button handler disables its controls and runs the remote or
 * model work in a JavaFX Task on a new thread. On success or failure it re-enables the controls
 * and repaints through updateGUI, which redraws one named section, or all of them, from static
 * model state. The static myTreeItemLinkedList keeps the file-tree selection in click order and is
 * the input to load, compile, edit, restore and turn-in. Login must succeed before files can be
 * browsed, and a load must succeed before the stepping controls are enabled.
 */
package controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Optional;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import model.Array;
import model.BreakPoint;
import model.Comm;
import model.Const;
import model.DebugInfo;
import model.FileBrowser;
import model.FileNode;
import model.Instruction;
import model.List;
import model.Login;
import model.Memory;
import model.Print;
import model.Property;
import model.Register;
import model.Stack;
import model.Terminal;
import model.Variable;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.LineNumberFactory;

public class EgtapiController {

    @FXML private TextField terminalCommandTF;
    @FXML private TextField targetFileTF;
    @FXML private TextField debugFileTF;
    @FXML private TextField currInstrTF;
    @FXML private TextField currInstrTranslateTF;
    @FXML private TextField prevInstrTF;
    @FXML private TextField prevInstrTranslateTF;
    @FXML private TextField variableTF;
    @FXML private TextField breakpointTF;
    @FXML private TextField arrayTF;
    @FXML private TextField arraySizeTF;
    @FXML private TextField listTF;
    @FXML private TextField pcTF;
    @FXML private TextField psrTF;
    /**
     * These fields, together with pcTF and psrTF, are gathered into registerTFs in initialize.
     * Their ids double as register keys: updateGUI drops the last two characters of each id, so
     * r10TF looks up register "r10" and spTF looks up "sp".
     */
    @FXML private TextField r0TF, r1TF, r2TF, r3TF, r4TF, r5TF, r6TF, r7TF, r8TF, r9TF, r10TF, fpTF, ipTF,
                            spTF, lrTF;

    @FXML private Label systemStatusLB;
    @FXML private Label rootPath;
    /**
     * These labels, together with systemStatusLB, make up the labels list that updateGUI("font")
     * resizes. systemStatusLB is also the status line where every handler writes its results and
     * errors.
     */
    @FXML private Label section1, label1, label2, label3, label4, label5, label6, label7, label8, label9, label10,
                            label11, label12, label13, label14, label15, label16, label17, label18, label19;
    /**
     * Each long-running handler disables its own button on entry and turns it back on along each
     * finish path shown below. This keeps a second click from starting a second task or window.
     */
    @FXML private Button loginBT, helpBT, terminalBT, fileBrowserBT, nextBT, stepBT, stepoutBT, runBT, loadBT, reloadBT,
                            addVariableBT, addArrayBT, addListBT, addBreakpointBT, compileBT, refreshBT, turninBT,
                            extensionBT, editBT, restoreBT, prepareBT, interruptBT, saveDebugBT, decreaseFontSizeBT,
                            increaseFontSizeBT;
    /**
     * updateGUI rebuilds these four list views wholesale from the model's static maps. Their cell
     * factories in initialize draw each item and attach a context menu that holds its details and
     * a remove action.
     */
    @FXML private ListView<Variable> variableLV;
    @FXML private ListView<BreakPoint> breakpointLV;
    @FXML private ListView<Array> arrayLV;
    @FXML private ListView<model.List> listLV;
    @FXML private AnchorPane terminalPane, fileBrowserPane, rootPane, mainPane;
    @FXML private StackPane refreshingSP, listCodeWarningSP;
    @FXML private TextArea stdoutTA;
    @FXML private TextArea terminalTA;
    /**
     * Tree of remote files. Its selection listener in initialize records the selection order in
     * myTreeItemLinkedList and draws numbered badges on the selected items.
     */
    @FXML private TreeView<FileNode> fileTV;
    @FXML private CheckBox followLinkCB;
    @FXML private VBox fileBrowserVbox;
    @FXML private HBox instrHBox;
    @FXML private SplitPane mainSplitPane;
    @FXML private Tab varTab;
    @FXML private Tab listTab;
    @FXML private Tab arrayTab;
    @FXML private TabPane tabPane;

    @FXML private TitledPane listCodeTitlePane, memoryTitlePane, stackTitlePane;
    @FXML private Slider slider;

    /**
     * Five slot menus that describe a list node's layout. setListFormat reads the last character
     * of a menu's id as a 1-based slot, so field3 maps to index 2 in listStructure.
     */
    @FXML private Menu field1, field2, field3, field4, field5;

    /**
     * These rich-text areas are created at construction, and each scroll pane below wraps the area
     * instance that exists at that moment. load places the scroll panes into their titled panes,
     * and cleanContent detaches them again.
     */
    @FXML private CodeArea listCodeArea = new CodeArea();
    @FXML private VirtualizedScrollPane<CodeArea> listCodeVirtualizedScrollPane = new VirtualizedScrollPane<>(listCodeArea);
    @FXML private InlineCssTextArea memoryArea = new InlineCssTextArea();
    @FXML private InlineCssTextArea stackArea = new InlineCssTextArea();
    @FXML private VirtualizedScrollPane<InlineCssTextArea> stackVirtualizedScrollPane = new VirtualizedScrollPane<>(stackArea);

    /**
     * varFormat and arrayFormat stay null until a format menu item is picked. The add handlers
     * refuse to proceed while they are null and set them back to null after each add.
     */
    private String varFormat = null;
    private String arrayFormat = null;
    /**
     * Holds the ordered field types of a list node, one for each filled slot menu. addList
     * requires it to be non-empty and to contain exactly one Const.LINK entry, and clears it after
     * creating the list.
     */
    private ArrayList<String> listStructure = new ArrayList<>();
    /**
     * Current point size for the resizable widgets. Only the font-size buttons set it, as r0TF's
     * present size plus or minus one, and every style string in updateGUI embeds it in px.
     */
    private double fontSize;
    /**
     * Width in pixels of the format icons and register background images. Each font step changes
     * it by 2. Cell icons take a fixed share of it as their height, for example 35 × 0.37 ≈ 12.95
     * for variables and 35 × 0.4 = 14 for arrays and lists.
     */
    private double imgSize = 35d;
    /**
     * Slide animations for the two overlay panes. The open targets are fixed in initialize. The
     * close targets are set just before each close plays, from the pane's size at that moment.
     */
    private TranslateTransition openTerminalPane, openFileBrowserPane, closeTerminalPane, closeFileBrowserPane;
    private ArrayList<TextField> registerTFs;
    private ArrayList<Menu> listMenus;
    private ArrayList<Label> labels;
    /**
     * reload sets this flag, and load and its success handler read it to choose status texts and
     * the FileBrowser mode. It is cleared once preparation succeeds or fails.
     */
    private boolean isReload;
    /**
     * Reader thread that copies terminal output into terminalTA. startTerminal checks it so that
     * one reader runs at a time.
     */
    private Thread terminalThread;
    /**
     * Kept in a field so changeFontSize can remove this exact instance before adding it again,
     * leaving at most one listener however often that handler fires. The slider's 1 to 2 range
     * becomes an em size, so 1.5 gives "-fx-font-size: 1.5em;".
     */
    private final ChangeListener<Number> terminalFontSizeListener =
            (observable, oldValue, newValue) -> terminalTA.setStyle(String.format("-fx-font-size: %sem;", newValue));
    /**
     * Shared ordered file selection: element 0 is the first item picked, and load, compile, edit,
     * restore and turnin hand this list to FileBrowser. Because it is static, every controller
     * instance sees the same list.
     */
    public static LinkedList<MyTreeItem> myTreeItemLinkedList = new LinkedList<MyTreeItem>();

    /**
     * Pairs a selected tree item with the graphic it showed before a numbered badge replaced it,
     * so the selection listener can put that graphic back on deselection.
     */
    public static class MyTreeItem {

        public TreeItem<FileNode> treeItem;
        private Node node;

        MyTreeItem(TreeItem<FileNode> treeItem, Node node) {
            this.treeItem = treeItem;
            this.node = node;
        }

    }

    /**
     * The initialize method has four steps.
     * 1. Get configuration info from property file
     * 2. Self update check
     * 3. Initialize some GUI related objects for future use
     * 4. Set the listener object to update treeitem fileName label
     */
    @FXML
    public void initialize() {

        // Both checks run before any widget setup. Each may block here in showAndWait on a dialog
        // until the user closes it.
        readConfigFile();
        selfUpdateCheck();

        // Loops over this list find each field's register from the field's id, so a new register
        // field needs an id made of the register key plus TF.
        registerTFs = new ArrayList<>(Arrays.asList(
                r0TF, r1TF, r2TF, r3TF, r4TF, r5TF, r6TF, r7TF,
                r8TF, r9TF, r10TF, fpTF, ipTF, spTF, lrTF, pcTF, psrTF
        ));

        // Slot order matters: setListFormat and addList index this list by slot number 0 to 4.
        listMenus = new ArrayList<>(Arrays.asList(
                field1, field2, field3, field4, field5
        ));

        labels = new ArrayList<>(Arrays.asList(
                systemStatusLB, section1, label1, label2, label3, label4, label5, label6, label7, label8, label9,
                label10, label11, label12, label13, label14, label15, label16, label17, label18, label19
        ));

        // Customize ListView with context menu
        variableLV.setCellFactory(listView -> new ListCell<Variable>() {

            // One ImageView per cell, reused on every updateItem call, because cells are recycled
            // as the list scrolls or is rebuilt.
            private ImageView imageView = new ImageView();

            @Override
            public void updateItem(Variable variable, boolean empty) {

                // super.updateItem runs first so the cell's item and empty state are current
                // before the branches below restyle it.
                super.updateItem(variable, empty);

                // An empty cell drops its text, icon and context menu, so a recycled cell does not
                // keep showing a removed variable or offer its remove action.
                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setContextMenu(null);
                } else {
                    // Shown as name=value using the model's last update, so a variable x whose
                    // result is 5 reads "x=5".
                    setText(variable.getVarName() + "=" + variable.getResult());
                    // The cell font follows r0TF, so after a font change the refresh calls in
                    // updateGUI("font") resize every list row.
                    setFont(Font.font(r0TF.getFont().getSize()));
                    // The icon is chosen by the format string, which setVariableFormat also uses
                    // as an image name, so format "AB" loads resources/images/AB.png.
                    imageView.setImage(new Image(String.format("resources/images/%s.png", variable.getVarFormat())));
                    imageView.setStyle(String.format("-fx-background-size: %spx; ", 10));
                    // The height is a fixed share of imgSize, so the icon keeps its shape as the
                    // font buttons change imgSize by 2.
                    imageView.setFitHeight(imgSize * 0.37);
                    imageView.setFitWidth(imgSize);
                    setGraphic(imageView);

                    CustomMenuItem variableNameItem = new CustomMenuItem();
                    variableNameItem.setId("context-info");
                    // Clicking an info item leaves the menu open; only the remove item closes it.
                    variableNameItem.setHideOnClick(false);
                    variableNameItem.setContent(new Label("Variable Name: " + variable.getVarName()));

                    CustomMenuItem addressInfoItem = new CustomMenuItem();
                    addressInfoItem.setContent(new Label("Variable Address: " + variable.getAddressDecimal() + " (" + variable.getAddressHex() + " (hex))"));
                    addressInfoItem.setId("context-info");
                    addressInfoItem.setHideOnClick(false);

                    MenuItem removeItem = new MenuItem();
                    removeItem.setId("context-remove");
                    removeItem.setText("remove");
                    // handles the removal of a variable
                    removeItem.setOnAction(event -> {
                        // The removal goes to the model first, and then updateGUI rebuilds the
                        // whole list from the model instead of editing this cell directly.
                        Variable.remove(variable);
                        updateGUI("variable");
                        systemStatusLB.setText("variable item \"" + variable.getVarName() + "\" has been removed");
                    });

                    ContextMenu contextMenu = new ContextMenu();
                    contextMenu.getItems().addAll(variableNameItem, addressInfoItem, removeItem);
                    setContextMenu(contextMenu);
                }

            }

        });

        // Customize ListView with context menu
        breakpointLV.setCellFactory(listView -> new ListCell<BreakPoint>() {

            @Override
            public void updateItem(BreakPoint breakPoint, boolean empty) {

                super.updateItem(breakPoint, empty);

                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setContextMenu(null);
                } else {
                    setText(breakPoint.getBreakPointName());
                    // Both branches set colour and weight explicitly, because a recycled cell may
                    // have shown a reached breakpoint before.
                    if (breakPoint.isReached()) {
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold");
                    } else {
                        setTextFill(Color.BLACK);
                        setStyle("-fx-font-weight: normal");
                    }
                    setFont(Font.font(r0TF.getFont().getSize()));

                    CustomMenuItem nameInfoItem = new CustomMenuItem();
                    nameInfoItem.setId("context-info");
                    nameInfoItem.setHideOnClick(false);
                    nameInfoItem.setContent(new Label("Name: " + breakPoint.getBreakPointName()));

                    CustomMenuItem addressInfoItem = new CustomMenuItem();
                    addressInfoItem.setId("context-info");
                    addressInfoItem.setHideOnClick(false);
                    addressInfoItem.setContent(new Label("Address: " + breakPoint.getAddressDecimal() + " (" + breakPoint.getAddressHex() + " (hex))"));

                    CustomMenuItem locationInfoItem = new CustomMenuItem();
                    locationInfoItem.setId("context-info");
                    locationInfoItem.setHideOnClick(false);
                    locationInfoItem.setContent(new Label("Location: " +
                            breakPoint.getFileName() + ":" + breakPoint.getLineNumber()));

                    CustomMenuItem hitCountInfoItem = new CustomMenuItem();
                    hitCountInfoItem.setId("context-info");
                    hitCountInfoItem.setHideOnClick(false);
                    // The hit count comes from the model's last BreakPoint.updateAll, so it
                    // changes only after a debug command or an add.
                    hitCountInfoItem.setContent(new Label("Hit Count: " + breakPoint.getHitCount() + " time(s)"));

                    MenuItem removeItem = new MenuItem();
                    removeItem.setId("context-remove");
                    removeItem.setText("remove");
                    removeItem.setOnAction(event -> {
                        BreakPoint.remove(breakPoint);
                        updateGUI("breakpoint");
                        systemStatusLB.setText("breakpoint item \"" + breakPoint.getBreakPointName() + "\" has been removed");
                    });

                    ContextMenu contextMenu = new ContextMenu();
                    contextMenu.getItems().addAll(nameInfoItem, addressInfoItem, locationInfoItem,
                            hitCountInfoItem, removeItem);
                    setContextMenu(contextMenu);
                }

            }

        });

        // Customize ListView with context menu
        arrayLV.setCellFactory(listView -> new ListCell<Array>() {

            // The ImageView is reused across updates, but the HBox that holds it is built again
            // each time. Adding the view to a new HBox moves it out of the previous one.
            private ImageView imageView = new ImageView();

            @Override
            public void updateItem(Array array, boolean empty) {

                super.updateItem(array, empty);

                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setContextMenu(null);
                } else {
                    // Array cells show only the formatted result text; the name, address, size and
                    // format are in the context menu.
                    setText(array.getResult());
                    setFont(Font.font(r0TF.getFont().getSize()));

                    ContextMenu contextMenu = new ContextMenu();

                    CustomMenuItem nameInfoItem = new CustomMenuItem();
                    nameInfoItem.setId("context-info");
                    nameInfoItem.setHideOnClick(false);
                    nameInfoItem.setContent(new Label("Array Name: " + array.getArrayName()));

                    CustomMenuItem addressInfoItem = new CustomMenuItem();
                    addressInfoItem.setId("context-info");
                    addressInfoItem.setHideOnClick(false);
                    addressInfoItem.setContent(new Label("Array Address: " + array.getAddressDecimal() + " (" + array.getAddressHex() + " (hex))"));

                    CustomMenuItem sizeInfoItem = new CustomMenuItem();
                    sizeInfoItem.setId("context-info");
                    sizeInfoItem.setHideOnClick(false);
                    sizeInfoItem.setContent(new Label("Array Size: " + array.getSize()));

                    // The same format-to-image rule as variable cells applies, but this icon
                    // appears inside the context menu instead of as the cell graphic.
                    imageView.setImage(new Image(String.format("resources/images/%s.png", array.getArrayFormat())));
                    imageView.setStyle(String.format("-fx-background-size: %spx; ", 10));
                    imageView.setFitHeight(imgSize * 0.4);
                    imageView.setFitWidth(imgSize);

                    CustomMenuItem formatInfoItem = new CustomMenuItem();
                    formatInfoItem.setId("context-info");
                    formatInfoItem.setHideOnClick(false);
                    formatInfoItem.setContent(new HBox(new Label("Array Format:"), imageView));

                    MenuItem removeItem = new MenuItem();
                    removeItem.setId("context-remove");
                    removeItem.setText("remove");
                    removeItem.setOnAction(event -> {
                        Array.remove(array);
                        updateGUI("array");
                        systemStatusLB.setText("array item \"" + array.getArrayName() + "\" has been removed");
                    });

                    contextMenu.getItems().addAll(nameInfoItem, addressInfoItem, sizeInfoItem,
                            formatInfoItem, removeItem);
                    setContextMenu(contextMenu);
                }

            }

        });

        // Customize ListView with context menu
        listLV.setCellFactory(listView -> new ListCell<model.List>() {

            @Override
            public void updateItem(model.List list, boolean empty) {

                super.updateItem(list, empty);

                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setContextMenu(null);
                } else {
                    setText(list.getResult());
                    setFont(Font.font(r0TF.getFont().getSize()));

                    CustomMenuItem listNameInfoItem = new CustomMenuItem();
                    listNameInfoItem.setId("context-info");
                    listNameInfoItem.setHideOnClick(false);
                    listNameInfoItem.setContent(new Label("List Name: " + list.getListName()));

                    CustomMenuItem addressInfoItem = new CustomMenuItem();
                    addressInfoItem.setId("context-info");
                    addressInfoItem.setHideOnClick(false);
                    addressInfoItem.setContent(new Label("List Address: " + list.getAddressDecimal() + " (" + list.getAddressHex() + " (hex))"));

                    CustomMenuItem followLinkInfoItem = new CustomMenuItem();
                    followLinkInfoItem.setId("context-info");
                    followLinkInfoItem.setHideOnClick(false);
                    followLinkInfoItem.setContent(new Label("Follow Link: " + list.getFollowLinkString()));

                    VBox vBox = new VBox();

                    // One new icon per node field, stacked top to bottom in field order, so a node
                    // with three fields shows three icons.
                    for (String str : list.getNodeFormat()) {
                        ImageView imageView = new ImageView();
                        imageView.setImage(new Image(String.format("resources/images/%s.png", str)));
                        imageView.setStyle(String.format("-fx-background-size: %spx; ", 10));
                        imageView.setFitHeight(imgSize * 0.4);
                        imageView.setFitWidth(imgSize);
                        vBox.getChildren().add(imageView);
                    }

                    CustomMenuItem nodeFormatInfoItem = new CustomMenuItem();
                    nodeFormatInfoItem.setId("context-info");
                    nodeFormatInfoItem.setHideOnClick(false);
                    nodeFormatInfoItem.setContent(new HBox(new Label("Node Format: "), vBox));

                    MenuItem removeItem = new MenuItem();
                    removeItem.setId("context-remove");
                    removeItem.setText("remove");
                    removeItem.setOnAction(event -> {
                        model.List.remove(list);
                        updateGUI("list");
                        systemStatusLB.setText("list item \"" + list.getListName() + "\" has been removed");
                    });

                    ContextMenu contextMenu = new ContextMenu();
                    // The menu order differs from the build order: follow-link and node format
                    // come before the address.
                    contextMenu.getItems().addAll(listNameInfoItem, followLinkInfoItem, nodeFormatInfoItem,
                                    addressInfoItem, removeItem);

                    setContextMenu(contextMenu);
                }

            }

        });

        // Listener object to class member linked list
        fileTV.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem<FileNode>>) c -> {

            // The listener keeps myTreeItemLinkedList in click order and draws an orange numbered
            // badge on each selected item once two or more are selected. A single selection puts
            // back every saved graphic and starts the list again with that item.
            while (c.next()) {

                // c.getList() is the whole selection after the change, not just the change, so its
                // size decides which case applies.
                if (c.getList().size() == 0) {
                    myTreeItemLinkedList.clear();
                } else if (c.getList().size() == 1) {

                    for (MyTreeItem myTreeItem : myTreeItemLinkedList) {
                        myTreeItem.treeItem.setGraphic(myTreeItem.node);
                    }
                    myTreeItemLinkedList.clear();
                    // The item's current graphic is saved before any badge is drawn, so it can be
                    // put back later.
                    myTreeItemLinkedList.add(new MyTreeItem(fileTV.getSelectionModel().getSelectedItem(),
                            fileTV.getSelectionModel().getSelectedItem().getGraphic()));

                } else if (c.wasAdded()) {

                    // Only the first item added by this change is recorded. Its badge shows the
                    // new selection size, so the third item picked reads "3".
                    myTreeItemLinkedList.add(new MyTreeItem(c.getAddedSubList().get(0),
                            c.getAddedSubList().get(0).getGraphic()));

                    Text text = new Text(String.valueOf(c.getList().size()));
                    text.setStroke(null);

                    StackPane stackPane = new StackPane();
                    stackPane.getChildren().addAll(new Circle(10, Color.rgb(180, 100, 0)), text);
                    c.getAddedSubList().get(0).setGraphic(stackPane);

                    // Change graphic of the first selected tree item
                    if (c.getList().size() == 2) {

                        // When the second item is picked, the first item gets badge "1" too, since
                        // a lone selection carries no badge.
                        Text text1 = new Text("1");
                        text1.setStroke(null);

                        StackPane stackPane1 = new StackPane();
                        stackPane1.getChildren().addAll(new Circle(10, Color.rgb(180, 100, 0)), text1);
                        myTreeItemLinkedList.get(0).treeItem.setGraphic(stackPane1);
                    }

                } else {

                    // Remove graphic if selection cancelled and reassign order
                    ListIterator<MyTreeItem> listIterator = myTreeItemLinkedList.listIterator();

                    // On deselection, the removed item gets its saved graphic back and leaves the
                    // list, and the items that stay are renumbered from nextIndex(). Example: with
                    // A, B, C badged 1, 2, 3 and B deselected, A reads nextIndex 1, B is removed,
                    // and C then reads nextIndex 2.
                    while (listIterator.hasNext()) {
                        MyTreeItem next = listIterator.next();
                        // Entries are matched by the FileNode's string form, and only against the
                        // first removed item of the change.
                        if (next.treeItem.getValue().toString().equals(c.getRemoved().get(0).getValue().toString())) {
                            next.treeItem.setGraphic(next.node);
                            listIterator.remove();
                        } else {
                            Text text = new Text(String.valueOf(listIterator.nextIndex()));
                            text.setStroke(null);

                            StackPane stackPane = new StackPane();
                            stackPane.getChildren().addAll(new Circle(10, Color.rgb(180, 100, 0)), text);
                            next.treeItem.setGraphic(stackPane);
                        }

                    }
                }

            }
            // reset() rewinds the change so that any other listener on the same list can walk it
            // from the start.
            c.reset();
        });

        // Initializing mainPane size
        terminalPane.toFront();
        // Opening slides the pane to translateY 0. Closing slides it down by its height at the
        // moment of closing, which showTerminalPane sets.
        openTerminalPane = new TranslateTransition(new Duration(350), terminalPane);
        openTerminalPane.setToY(0);
        closeTerminalPane = new TranslateTransition(new Duration(350), terminalPane);
        // The terminal spans the full root width and follows it when the window is resized.
        terminalPane.prefWidthProperty().bind(rootPane.widthProperty());

        // terminalFontSizeListener reads this 1 to 2 range as an em font size for the terminal
        // text.
        slider.setMin(1);
        slider.setMax(2);
        slider.setValue(1);

        // Initializing file browser pane size
        fileBrowserPane.prefHeightProperty().bind(rootPane.heightProperty().multiply(0.75));
        // Both the pane and its box follow three quarters of the root height, so an 800 px root
        // gives 600 px.
        fileBrowserVbox.prefHeightProperty().bind(rootPane.heightProperty().multiply(0.75));
        fileBrowserPane.toFront();
        // The browser slides on X: opening moves it to 0, and closing moves it left by its width
        // at that time.
        openFileBrowserPane = new TranslateTransition(new Duration(300), fileBrowserPane);
        openFileBrowserPane.setToX(0);
        closeFileBrowserPane = new TranslateTransition(new Duration(300), fileBrowserPane);

        // The refresh spinner stays hidden until refresh starts.
        refreshingSP.setVisible(false);

        // setting up button status
        fileBrowserBT.setDisable(true);
        // The file browser and terminal stay disabled until login succeeds, and stepping and
        // reload stay disabled until a load succeeds.
        terminalBT.setDisable(true);
        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        runBT.setDisable(true);
        interruptBT.setDisable(true);
        reloadBT.setDisable(true);

        instrHBox.setDisable(true);
        increaseFontSizeBT.setDisable(true);
        decreaseFontSizeBT.setDisable(true);

        mainSplitPane.setDisable(true);

        // Adds a line-number gutter, so paragraph numbers line up with the list file's line
        // numbers used in updateGUI.
        listCodeArea.setParagraphGraphicFactory(LineNumberFactory.get(listCodeArea));
        // Highlighting waits until 500 ms pass with no text change, then restyles the whole text
        // from offset 0 with Util.computeHighlighting. A burst of edits therefore causes one
        // restyle.
        listCodeArea
                .multiPlainChanges()
                .successionEnds(java.time.Duration.ofMillis(500))
                .subscribe(ignore -> listCodeArea.setStyleSpans(0, Util.computeHighlighting(listCodeArea.getText(),"s")));

        // All three areas are display-only and get their content from the model.
        listCodeArea.setEditable(false);
        memoryArea.setEditable(false);
        stackArea.setEditable(false);
        listCodeArea.setFocusTraversable(false);
        memoryArea.setFocusTraversable(false);
        stackArea.setFocusTraversable(false);

    }

    /**
     * Used by initialize method to read configuration info from property file
     */
    private void readConfigFile() {

        try {

            // Loads E.properties. The information dialog appears only when loading finishes
            // without throwing; otherwise the catch prints to standard output and startup goes on.
            Property property = new Property("E.properties");
            property.loadAllProperties();

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Egtapi Configuration");
            alert.setHeaderText(null);
            alert.setContentText("Configure has been overwritten by external property file: " + property.getConfigFileName());
            alert.showAndWait();

        } catch (Exception e) {
            System.out.println(e.getCause().getMessage());
        }

    }

    /**
     * Handles all login events
     */
    @FXML
    public void login() {

        // Disabled at once so repeated clicks cannot open several login windows; each path below
        // turns it back on.
        loginBT.setDisable(true);

        // When already connected, the handler names the machine in a modal dialog and opens no
        // login window.
        if (Login.isConnected) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Egtapi Login");
            alert.setHeaderText(null);
            alert.setContentText("You have already logged into " + Login.getLoggedInMachineName());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();
            loginBT.setDisable(false);
        } else {
            // Open up login pane
            try {

                FXMLLoader loginViewFXMLLoader = new FXMLLoader(getClass()
                        .getResource("/resources/fxml/LoginView.fxml"));
                Parent loginPanePane = loginViewFXMLLoader.load();
                LoginController loginController = loginViewFXMLLoader.getController();
                Stage loginPaneStage = new Stage();
                loginPaneStage.setTitle("Egtapi Login");
                loginPaneStage.setScene(new Scene(loginPanePane));
                // Keeps the login window above the main window while it is open.
                loginPaneStage.setAlwaysOnTop(true);
                loginPaneStage.show();

                // A close request gives LoginController.close a chance to run before the button is
                // re-enabled.
                loginPaneStage.setOnCloseRequest(event -> {
                    loginController.close();
                    loginBT.setDisable(false);
                });

                // Runs on every hide of the login window. Only when Login.isConnected is then true
                // are the browser and terminal enabled, the tree refreshed, and the root path
                // label filled from FileBrowser.getPWD().
                loginPaneStage.setOnHidden(event -> {
                    loginBT.setDisable(false);
                    if (Login.isConnected) {
                        terminalPane.setDisable(false);
                        fileBrowserPane.setDisable(false);
                        fileBrowserBT.setDisable(false);
                        terminalBT.setDisable(false);
                        refresh();
                        rootPath.setText(FileBrowser.getPWD());
                    }
                });

            } catch (Exception e) {
                loginBT.setDisable(false);
                systemStatusLB.setText("Error: failed to open login window");
            }

        }

    }

    /**
     * Handles hiding or showing of the terminal pane
     */
    @FXML
    public void showTerminalPane() {

        // A nonzero translateY means the pane is parked off-screen. Opening also calls
        // startTerminal, which returns at once if a reader already runs.
        if (terminalPane.getTranslateY() != 0) {
            openTerminalPane.play();
            startTerminal();
        } else {
            // The close target is read now, so a pane resized since initialize still slides fully
            // out of view.
            closeTerminalPane.setToY(terminalPane.getHeight());
            closeTerminalPane.play();
        }

    }

    private void startTerminal() {
        if (terminalThread != null && terminalThread.isAlive()) return; // one reader, also while the pane is closed

        // Polls Terminal's input stream once per second and passes new bytes to the FX thread.
        // Reading only while available() reports bytes keeps read from blocking, so the interrupt
        // check in the loop condition is reached.
        Task<Void> terminalUpdate = new Task<Void>() {
            @Override
            protected Void call() {

                int n;
                byte[] bytes = new byte[1024];

                while(!Thread.currentThread().isInterrupted()) {

                    try {
                        // Each read takes at most 1024 bytes, so 2500 waiting bytes arrive in at
                        // least three reads, each appended as its own chunk.
                        while((Terminal.getInput().available() > 0) && ((n = Terminal.getInput().read(bytes, 0, bytes.length)) > 0)) {
                            // Decode now, the buffer is reused by the next read
                            String output = new String(bytes, 0, n);
                            // appendText goes through runLater because terminalTA may only be
                            // changed on the FX thread.
                            Platform.runLater(() ->
                                    terminalTA.appendText(output)
                            );
                        }

                        // Sleeps after each drain. An interrupt during the sleep throws, and the
                        // catch ends the loop, as it does for any read error.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        break;
                    }

                }

                return null;
            }
        };

        // The reference is stored before start, so the isAlive check on the next open sees this
        // thread.
        terminalThread = new Thread(terminalUpdate);
        terminalThread.start();

    }

    /**
     * Handles font size of the entire terminal
     */
    @FXML
    public void changeFontSize() {
        // Removing first makes repeat calls harmless: the listener is registered at most once.
        slider.valueProperty().removeListener(terminalFontSizeListener);
        slider.valueProperty().addListener(terminalFontSizeListener);
    }

    /**
     * Handles terminal enter pressed event
     * @param event
     */
    @FXML
    public void onTerminalEnterPressed(KeyEvent event) {
        // Only Enter sends the command; other keys go through to the field as usual.
        if (event.getCode().equals(KeyCode.ENTER)) {
            terminalSend();
        }
    }

    /**
     * Sends terminal command
     */
    @FXML
    public void terminalSend() {
        // Sends the field's whole text, then empties the field for the next command.
        Terminal.send(terminalCommandTF.getText());
        terminalCommandTF.clear();
    }

    /**
     * Handles hiding or showing of the file browser pane
     */
    @FXML
    public void showFileBrowserPane() {

        if (fileBrowserPane.getTranslateX() != 0) {
            // Opening binds the status label both ways to FileBrowser's message property and
            // switches the tree to multiple selection, so several files can be picked in order.
            systemStatusLB.textProperty().bindBidirectional(FileBrowser.message_to_display_at_main_panel);
            fileTV.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            openFileBrowserPane.play();
        } else {
            closeFileBrowserPane.setToX(-fileBrowserPane.getWidth());
            // Closing forgets the ordered selection; the tree's own selection and any badges are
            // not touched here.
            myTreeItemLinkedList.clear();
            closeFileBrowserPane.play();
        }

    }

    /**
     * Handles showing up of the help window
     */
    @FXML
    public void showHelp() {

        try {

            FXMLLoader helpViewFXMLLoader = new FXMLLoader(getClass()
                    .getResource("/resources/fxml/HelpView.fxml"));
            // The help window opens as a separate, non-modal window; a load failure only sets the
            // status text.
            Parent helpViewPane = helpViewFXMLLoader.load();
            Stage helpViewStage = new Stage();
            helpViewStage.setTitle("Egtapi Help Manual");
            helpViewStage.setScene(new Scene(helpViewPane));
            helpViewStage.show();

        } catch (Exception e) {
            systemStatusLB.setText("Error opening help manual window");
        }

    }

    /**
     * Handles reload event
     */
    @FXML
    public void reload() {
        // The flag must be set before load reads it.
        isReload = true;
        load();
    }

    /**
     * Handles load event
     */
    @FXML
    public void load() {

        loadBT.setDisable(true);
        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        runBT.setDisable(true);
        interruptBT.setDisable(true);
        reloadBT.setDisable(true);
        instrHBox.setDisable(true);
        mainSplitPane.setDisable(true);

        // Clears the previous session's display and the instruction model before preparation
        // starts.
        cleanContent();

        if (isReload) {
            systemStatusLB.setText("Reloading debug file...");
        } else {
            systemStatusLB.setText("Preparing load and debug file...");
        }

        // Load runs in two stages. This task prepares files through FileBrowser, and its success
        // handler, back on the FX thread, starts a second task that opens the debug session. A
        // failure in stage one never starts stage two.
        Task<Void> prepareLoadFileTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Receives the click-ordered selection and whether this is a reload.
                FileBrowser.prepareLoadFile(myTreeItemLinkedList, isReload);
                return null;
            }
        };

        prepareLoadFileTask.setOnSucceeded(event -> {

            if (isReload) {
                systemStatusLB.setText("Reloading...");
            } else {
                systemStatusLB.setText("Loading...");
                // A fresh load toggles the browser pane, which slides it shut when it is open.
                showFileBrowserPane();
            }

            // Cleared here, since the second stage does not read it.
            isReload = false;

            Task<Void> updateTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {

                    // The order matters: "quit" goes out first, then the load file is started with
                    // Const.run255Remote and its result is read. The Register and BreakPoint
                    // preludes then run before the "run" command is sent.
                    Comm.sendCommandNoFlush("quit");
                    Comm.sendCommand(Const.run255Remote + " " + FileBrowser.remoteLoadFileFullPath);
                    Comm.getResult();

                    Register.prelude();
                    BreakPoint.prelude();
                    Comm.sendCommand("run");

                    // sourceFileUpdated is a substring test on the run output. showBanner starts
                    // equal to it, and hideBanner can clear it.
                    Instruction.sourceFileUpdated = Comm.getResult().contains("Source file is more recent than executable");
                    Instruction.showBanner = Instruction.sourceFileUpdated;

                    // The DebugInfo and Memory preludes follow the run, then updateData fills
                    // every model before the GUI reads them.
                    DebugInfo.prelude();
                    Memory.prelude();
                    updateData();

                    return null;
                }
            };

            // Back on the FX thread, the controls come back, the three areas are placed, and the
            // debug-file section is drawn before all the other sections.
            updateTask.setOnSucceeded(event1 -> {

                systemStatusLB.setText("");
                loadBT.setDisable(false);
                nextBT.setDisable(false);
                stepBT.setDisable(false);
                stepoutBT.setDisable(false);
                runBT.setDisable(false);
                reloadBT.setDisable(false);
                instrHBox.setDisable(false);
                increaseFontSizeBT.setDisable(false);
                decreaseFontSizeBT.setDisable(false);
                mainSplitPane.setDisable(false);

                listCodeTitlePane.setContent(listCodeVirtualizedScrollPane);
                // Memory supplies its own node here; later redraws change that node in place
                // through Memory.updatePrettyPrint.
                memoryTitlePane.setContent(Memory.getPrettyPrint());
                stackTitlePane.setContent(stackVirtualizedScrollPane);

                updateGUI("debug-file");
                updateGUI("all");
            });

            // Only the load button is re-enabled on failure; stepping and reload stay disabled.
            updateTask.setOnFailed(event1 -> {
                loadBT.setDisable(false);
                systemStatusLB.setText(updateTask.getException().getMessage());
            });

            new Thread(updateTask).start();

        });

        // A stage-one failure also clears isReload, so the next load starts as a fresh load.
        prepareLoadFileTask.setOnFailed(workerStateEvent -> {
            isReload = false;
            loadBT.setDisable(false);
            systemStatusLB.setText(prepareLoadFileTask.getException().getMessage());
        });

        new Thread(prepareLoadFileTask).start();

    }

    /**
     * Handles compile event
     */
    @FXML
    public void compile() {

        // A null text clears the status line before compiling.
        compileBT.setDisable(true);
        systemStatusLB.setText(null);

        Task<Void> compileFileTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // FileBrowser prepares compilation for the click-ordered selection on this worker
                // thread.
                FileBrowser.prepareCompileFile(myTreeItemLinkedList);
                return null;
            }
        };

        compileFileTask.setOnSucceeded(event -> {
            try {

                FXMLLoader compileViewFXMLLoader = new FXMLLoader(getClass()
                        .getResource("/resources/fxml/CompileView.fxml"));
                Parent compileViewPane = compileViewFXMLLoader.load();
                CompileController compileController = compileViewFXMLLoader.getController();

                Stage compileViewStage = new Stage();
                compileViewStage.setTitle("Egtapi Compile");
                compileViewStage.setScene(new Scene(compileViewPane));
                // Keeps the compile result window above the main window.
                compileViewStage.setAlwaysOnTop(true);
                compileViewStage.show();

                // Closing the compile window re-enables the button and refreshes the file tree, so
                // files the compile wrote show up.
                compileViewStage.setOnCloseRequest(event1 -> {
                    compileController.close();
                    compileBT.setDisable(false);
                    refresh();
                });

            } catch (Exception e) {
                compileBT.setDisable(false);
                systemStatusLB.setText("Error: failed to open compile result window");
            }
        });

        compileFileTask.setOnFailed(workerStateEvent -> {
            compileBT.setDisable(false);
            systemStatusLB.setText(compileFileTask.getException().getMessage());
        });

        new Thread(compileFileTask).start();

    }

    /**
     * Handles edit event
     */
    @FXML
    public void edit() {

        editBT.setDisable(true);
        systemStatusLB.setText(null);

        Task<Void> editFileTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.prepareEditFile(myTreeItemLinkedList);
                return null;
            }
        };

        editFileTask.setOnSucceeded(event -> {

            try {
                FXMLLoader editorViewFXMLLoader = new FXMLLoader(getClass()
                        .getResource("/resources/fxml/EditorView.fxml"));
                Parent editorViewPane = editorViewFXMLLoader.load();
                EditorController editorController = editorViewFXMLLoader.getController();

                Stage editorViewStage = new Stage();
                editorViewStage.setTitle("EGTAPI Editor (" + FileBrowser.remoteEditFileName + ")");
                editorViewStage.setScene(new Scene(editorViewPane));
                editorViewStage.show();

                editorViewStage.setOnCloseRequest(windowEvent -> {
                    // close(windowEvent) returns a boolean, and edit is re-enabled only when it
                    // returns true; when it returns false, the button stays disabled.
                    if (editorController.close(windowEvent)) {
                        editBT.setDisable(false);
                    }
                });
            } catch (Exception e) {
                systemStatusLB.setText("Error: failed to open editor window");
                editBT.setDisable(false);
            }

        });

        editFileTask.setOnFailed(event -> {
            systemStatusLB.setText(editFileTask.getException().getMessage());
            editBT.setDisable(false);
        });

        new Thread(editFileTask).start();

    }

    /**
     * Handles restore event
     */
    @FXML
    public void restore() {

        restoreBT.setDisable(true);
        systemStatusLB.setText(null);

        Task<Void> prepareRestoreFileTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.prepareRestoreFile(myTreeItemLinkedList);
                return null;
            }
        };

        prepareRestoreFileTask.setOnSucceeded(event -> {

            try {

                FXMLLoader restoreViewFXMLLoader = new FXMLLoader(getClass()
                        .getResource("/resources/fxml/RestoreView.fxml"));
                Parent restoreViewPane = restoreViewFXMLLoader.load();
                RestoreController restoreController = restoreViewFXMLLoader.getController();

                Stage restoreViewStage = new Stage();
                // The title uses the file name that FileBrowser recorded during the preparation
                // task.
                restoreViewStage.setTitle("Egtapi Restore (" + FileBrowser.remoteRestoreFileName +")");
                restoreViewStage.setScene(new Scene(restoreViewPane));
                restoreViewStage.show();

                restoreViewStage.setOnCloseRequest(windowEvent -> {
                    // RestoreController.close runs before the restore button is re-enabled.
                    restoreController.close();
                    restoreBT.setDisable(false);
                });

            } catch (Exception e) {
                systemStatusLB.setText("Failed to open restore window");
                restoreBT.setDisable(false);
            }

        });

        prepareRestoreFileTask.setOnFailed(event -> {
            systemStatusLB.setText(prepareRestoreFileTask.getException().getMessage());
            restoreBT.setDisable(false);
        });

        new Thread(prepareRestoreFileTask).start();

    }

    /**
     * Handles turn-in event
     */
    @FXML
    public void turnin() {

        turninBT.setDisable(true);
        systemStatusLB.setText(null);

        Task<Void> prepareTurninFileTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Turn-in follows the same prepare-then-open pattern as compile, edit and restore,
                // using the shared selection.
                FileBrowser.prepareTurninFile(myTreeItemLinkedList);
                return null;
            }
        };

        prepareTurninFileTask.setOnSucceeded(event -> {

            try {
                FXMLLoader turninViewFXMLLoader = new FXMLLoader(getClass()
                        .getResource("/resources/fxml/TurninView.fxml"));
                Parent turninViewPane = turninViewFXMLLoader.load();
                TurninController turninController = turninViewFXMLLoader.getController();

                Stage turninViewStage = new Stage();
                turninViewStage.setTitle("Egtapi Turn-in (" + FileBrowser.remoteTurninFileName + ")");
                turninViewStage.setScene(new Scene(turninViewPane));
                turninViewStage.show();

                turninViewStage.setOnCloseRequest(windowEvent -> {
                    turninController.close();
                    turninBT.setDisable(false);
                });

            } catch (Exception e) {
                turninBT.setDisable(false);
                systemStatusLB.setText("Failed to open turn-in window");
            }

        });

        prepareTurninFileTask.setOnFailed(event -> {
            turninBT.setDisable(false);
            systemStatusLB.setText(prepareTurninFileTask.getException().getMessage());
        });

        new Thread(prepareTurninFileTask).start();

    }

    /**
     * Handles EGTapi prepare event
     */
    @FXML
    public void prepare() {

        // Unlike the file handlers, prepare and extension open their window at once, with no
        // background preparation task.
        prepareBT.setDisable(true);

        try {

            FXMLLoader prepareViewFXMLLoader = new FXMLLoader(getClass()
                    .getResource("/resources/fxml/PrepareView.fxml"));
            Parent prepareViewPane = prepareViewFXMLLoader.load();
            PrepareController prepareController = prepareViewFXMLLoader.getController();

            Stage prepareViewStage = new Stage();
            prepareViewStage.setTitle("Egtapi Prepare");
            prepareViewStage.setScene(new Scene(prepareViewPane));
            prepareViewStage.show();

            prepareViewStage.setOnCloseRequest(windowEvent -> {
                prepareBT.setDisable(false);
                prepareController.close();
            });

        } catch (Exception e) {
            prepareBT.setDisable(false);
            systemStatusLB.setText(e.getMessage());
        }

    }

    /**
     * Handles extension request event
     */
    @FXML
    public void extension() {

        extensionBT.setDisable(true);

        try {

            FXMLLoader reqextViewFXMLLoader = new FXMLLoader(getClass()
                    .getResource("/resources/fxml/ReqextView.fxml"));
            Parent reqextViewPane = reqextViewFXMLLoader.load();
            ReqextController reqextController = reqextViewFXMLLoader.getController();

            Stage reqextViewStage = new Stage();
            reqextViewStage.setTitle("Egtapi Request Extension");
            reqextViewStage.setScene(new Scene(reqextViewPane));
            reqextViewStage.show();

            reqextViewStage.setOnCloseRequest(windowEvent -> {
                extensionBT.setDisable(false);
                reqextController.close();
            });

        } catch (Exception e) {
            extensionBT.setDisable(false);
            systemStatusLB.setText(e.getMessage());
        }

    }

    /**
     * Handles file browser refresh event
     */
    @FXML
    public void refresh() {

        // The tree is hidden and the spinner shown until the task ends, whether it succeeds or
        // fails.
        refreshBT.setDisable(true);
        fileTV.setVisible(false);
        refreshingSP.setVisible(true);

        Task<Void> refreshTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                FileBrowser.refresh();
                return null;
            }
        };

        refreshTask.setOnSucceeded(event -> {
            refreshBT.setDisable(false);
            refreshingSP.setVisible(false);
            // The new root from FileBrowser replaces the whole previous tree.
            fileTV.setRoot(FileBrowser.getRoot());
            fileTV.setVisible(true);
        });

        refreshTask.setOnFailed(event -> {
            refreshBT.setDisable(false);
            refreshingSP.setVisible(false);
            fileTV.setVisible(true);
            // On failure the previous tree is shown again and the error goes to the status line.
            systemStatusLB.setText(refreshTask.getException().getMessage());
        });

        new Thread(refreshTask).start();

    }

    /**
     * Checks if there is any updated version
     */
    private void selfUpdateCheck() {

        try{
            // The updater controller's isUpToDate is read right after its view loads. Only when it
            // is false is the window shown, and showAndWait then blocks initialize until the user
            // closes it. Any failure prints the same up-to-date message.
            FXMLLoader updaterViewFXMLLoader = new FXMLLoader(getClass()
                    .getResource("/resources/fxml/UpdaterView.fxml"));
            Parent updaterViewPane = updaterViewFXMLLoader.load();
            UpdaterController updaterController = updaterViewFXMLLoader.getController();
            if (updaterController.isUpToDate) {
                System.out.println("You are running the latest version, no update available at this time.");
                return;
            }

            Stage updaterViewStage = new Stage();
            updaterViewStage.setScene(new Scene(updaterViewPane));
            updaterViewStage.setAlwaysOnTop(true);
            updaterViewStage.setOnCloseRequest(windowEvent -> {
                updaterController.close();
            });
            updaterViewStage.showAndWait();

        } catch (Exception e) {
            System.out.println("You are running the latest version, no update available at this time.");
        }

    }

    /**
     * Handles step over debug command
     */
    @FXML
    public void next() {

        // All four stepping handlers share one pattern: disable stepping and reload, enable
        // interrupt so a long command can be stopped, and restore the buttons on success.
        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        runBT.setDisable(true);
        interruptBT.setDisable(false);
        reloadBT.setDisable(true);
        systemStatusLB.setText("Processing...");

        Task<String> nextTask = new Task<String>() {

            @Override
            protected String call(){
                // received starts empty and exceptions are caught inside call, so the task still
                // succeeds on error and onSucceeded re-enables the controls; the error text
                // reaches the status label through runLater.
                String received = "";
                try {
                    // Sends the command string "n" and reads the session output, then refreshes
                    // every model on this worker thread before the FX thread redraws.
                    Comm.sendCommand("n");
                    received = Comm.getResult();
                    updateData();
                } catch (Exception e) {
                    Platform.runLater(()->systemStatusLB.setText(e.getMessage()));
                }

                return received;
            }

        };

        nextTask.setOnSucceeded(event -> {
            runBT.setDisable(false);
            nextBT.setDisable(false);
            stepBT.setDisable(false);
            stepoutBT.setDisable(false);
            interruptBT.setDisable(true);
            reloadBT.setDisable(false);

            updateGUI("all");
            // updateGUI runs first, and its breakpoint section overwrites the status label, so an
            // error from Comm.checkError has to be written after it to stay visible. An error also
            // turns stepping back off.
            String error = Comm.checkError(nextTask.getValue());
            if (error != null) {
                nextBT.setDisable(true);
                stepBT.setDisable(true);
                stepoutBT.setDisable(true);
                runBT.setDisable(true);
                systemStatusLB.setText(error);
            }
        });

        new Thread(nextTask).start();

    }

    /**
     * Handles step into debug command
     */
    @FXML
    public void step() {

        runBT.setDisable(true);
        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        reloadBT.setDisable(true);
        interruptBT.setDisable(false);
        systemStatusLB.setText("Processing...");

        Task<String> stepTask = new Task<String>() {

            @Override
            protected String call() {
                String received = "";
                try {
                    // Same flow as next, with the command string "si".
                    Comm.sendCommand("si");
                    received = Comm.getResult();
                    updateData();
                } catch (Exception e) {
                    Platform.runLater(()->systemStatusLB.setText(e.getMessage()));
                }
                return received;
            }

        };

        stepTask.setOnSucceeded(event -> {
            nextBT.setDisable(false);
            stepBT.setDisable(false);
            stepoutBT.setDisable(false);
            runBT.setDisable(false);
            interruptBT.setDisable(true);
            reloadBT.setDisable(false);

            updateGUI("all");
            String error = Comm.checkError(stepTask.getValue());
            if (error != null) {
                nextBT.setDisable(true);
                stepBT.setDisable(true);
                stepoutBT.setDisable(true);
                runBT.setDisable(true);
                systemStatusLB.setText(error);
            }
        });

        new Thread(stepTask).start();

    }

    /**
     * Handles step out debug command
     */
    @FXML
    public void stepout() {

        runBT.setDisable(true);
        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        interruptBT.setDisable(false);
        reloadBT.setDisable(true);
        systemStatusLB.setText("Processing...");

        Task<String> stepoutTask = new Task<String>() {

            @Override
            protected String call() {
                String received = "";
                try {
                    // Same flow as next, with the command string "fin".
                    Comm.sendCommand("fin");
                    received = Comm.getResult();
                    updateData();
                } catch (Exception e) {
                    Platform.runLater(()->systemStatusLB.setText(e.getMessage()));
                }
                return received;
            }

        };

        stepoutTask.setOnSucceeded(event -> {
            nextBT.setDisable(false);
            stepBT.setDisable(false);
            stepoutBT.setDisable(false);
            runBT.setDisable(false);
            interruptBT.setDisable(true);
            reloadBT.setDisable(false);

            updateGUI("all");
            String error = Comm.checkError(stepoutTask.getValue());
            if (error != null) {
                nextBT.setDisable(true);
                stepBT.setDisable(true);
                stepoutBT.setDisable(true);
                runBT.setDisable(true);
                systemStatusLB.setText(error);
            }
        });

        new Thread(stepoutTask).start();

    }

    /**
     * Handles run debug command
     */
    @FXML
    public void run() {

        nextBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        runBT.setDisable(true);
        reloadBT.setDisable(true);
        interruptBT.setDisable(false);
        systemStatusLB.setText("Processing...");

        Task<String> runTask = new Task<String>() {

            @Override
            protected String call() {
                String received = "";
                try {
                    // Same flow as next, with the command string "c".
                    Comm.sendCommand("c");
                    received = Comm.getResult();
                    updateData();
                } catch (Exception e) {
                    Platform.runLater(()->systemStatusLB.setText(e.getMessage()));
                }

                return received;
            }

        };

        runTask.setOnSucceeded(event -> {
            nextBT.setDisable(false);
            stepBT.setDisable(false);
            stepoutBT.setDisable(false);
            runBT.setDisable(false);
            interruptBT.setDisable(true);
            reloadBT.setDisable(false);
            // The previous-instruction values are blanked before the redraw, so those fields show
            // empty after a run.
            Instruction.prevInstr = "";
            Instruction.prevInstrTranslate = "";

            updateGUI("all");
            String error = Comm.checkError(runTask.getValue());
            if (error != null) {
                nextBT.setDisable(true);
                stepBT.setDisable(true);
                stepoutBT.setDisable(true);
                runBT.setDisable(true);
                systemStatusLB.setText(error);
            }
        });

        new Thread(runTask).start();

    }

    /**
     * Handles ctrl-c debug command
     */
    @FXML
    public void interrupt() {

        // Interrupt disables stepping and reload but leaves interruptBT enabled until the signal
        // is sent. The stepping buttons are not turned back on here; the task started by next,
        // step, stepout or run re-enables them when it completes.
        nextBT.setDisable(true);
        runBT.setDisable(true);
        stepBT.setDisable(true);
        stepoutBT.setDisable(true);
        reloadBT.setDisable(true);
        systemStatusLB.setText("Sending SIGINT...");

        Task<Void> interruptTask = new Task<Void>() {

            @Override
            protected Void call() {
                try {
                    // The signal is sent on a worker thread; a failure only sets the status text.
                    Comm.sendCtrlC();
                } catch (Exception e) {
                    Platform.runLater(()->systemStatusLB.setText(e.getMessage()));
                }
                return null;
            }

        };

        // After the send, the display is redrawn, the previous-instruction fields and model values
        // are blanked, and the interrupt button is turned off.
        interruptTask.setOnSucceeded(event -> {
            updateGUI("all");
            Instruction.prevInstr = "";
            Instruction.prevInstrTranslate = "";
            prevInstrTF.clear();
            prevInstrTranslateTF.clear();
            systemStatusLB.setText("");
            interruptBT.setDisable(true);
        });

        new Thread(interruptTask).start();

    }

    /**
     * Decreases font size of certain GUI components
     */
    @FXML
    public void decreaseFontSize() {
        // The new size is r0TF's current size minus 1, so the first click works from the size set
        // in FXML. imgSize shrinks by 2 and the tab limits by 1 and 0.5.
        fontSize = r0TF.getFont().getSize() - 1;
        imgSize = imgSize - 2;
        tabPane.setTabMaxHeight(tabPane.getTabMaxHeight() - 1);
        tabPane.setTabMaxWidth(tabPane.getTabMaxWidth() - 0.5);
        updateGUI("font");

        // A button shorter than 20 px stops further shrinking; the check reads the button's
        // current laid-out height.
        if (decreaseFontSizeBT.getHeight() < 20) {
            decreaseFontSizeBT.setDisable(true);
        }

        // Growing is allowed again once the main pane fits within the window height.
        if (mainPane.getBoundsInParent().getHeight() < rootPane.getScene().getWindow().getHeight()) {
            increaseFontSizeBT.setDisable(false);
        }

    }

    /**
     * Increases font size of certain GUI components
     */
    @FXML
    public void increaseFontSize() {
        // Mirrors decreaseFontSize: plus 1 on size, plus 2 px on icons, plus 1 and 0.5 on the tab
        // limits.
        fontSize = r0TF.getFont().getSize() + 1;
        imgSize = imgSize + 2;
        tabPane.setTabMaxHeight(tabPane.getTabMaxHeight() + 1);
        tabPane.setTabMaxWidth(tabPane.getTabMaxWidth() + 0.5);
        updateGUI("font");

        // Growing stops once the main pane is taller than the window.
        if (mainPane.getBoundsInParent().getHeight() > rootPane.getScene().getWindow().getHeight()) {
            increaseFontSizeBT.setDisable(true);
        }

        if (decreaseFontSizeBT.getHeight() >= 20) {
            decreaseFontSizeBT.setDisable(false);
        }

    }

    /**
     * Cleans up content of the GUI for reload
     */
    private void cleanContent() {

        currInstrTF.clear();
        prevInstrTF.clear();
        currInstrTranslateTF.clear();
        prevInstrTranslateTF.clear();
        // The instruction model is cleared along with its four text fields.
        Instruction.clear();

        for (TextField textField : registerTFs) {
            textField.clear();
            // Removes the register icons; the next register redraw puts them back.
            textField.setStyle("-fx-background-image: null");
        }

        // Detaching the pane content hides stale output until load sets it again.
        memoryTitlePane.setContent(null);
        stackTitlePane.setContent(null);
        systemStatusLB.setText(null);
        breakpointLV.getItems().clear();
        variableLV.getItems().clear();
        arrayLV.getItems().clear();
        listLV.getItems().clear();
        listCodeTitlePane.setContent(null);
        memoryTitlePane.setContent(null);
        stackTitlePane.setContent(null);

    }

    /**
     * Handles selection of variable format(s)
     * @param event
     */
    @FXML
    public void setVariableFormat(ActionEvent event) {

        MenuItem menuItem = (MenuItem) event.getSource();

        // A top-level item gives its own text. An item inside a submenu gives the submenu's text
        // followed by its own, so submenu "A" with item "B" yields "AB".
        if (menuItem.getParentMenu() == null) {
            varFormat = menuItem.getText();
        } else {
            varFormat = menuItem.getParentMenu().getText() + menuItem.getText();
        }

        // Display image on text field area
        String varMenuItemImageName = varFormat + ".png";
        // The chosen format shows as the field's background image until addVariable clears it.
        variableTF.setStyle(String.format("-fx-background-image: url(resources/images/%s)", varMenuItemImageName));

    }

    /**
     * Handles selection of array format(s)
     * @param event
     */
    @FXML
    public void setArrayFormat(ActionEvent event) {

        MenuItem menuItem = (MenuItem) event.getSource();
        // Array formats come only from the item's own text, with no submenu prefix.
        arrayFormat = menuItem.getText();

        // Display image on text field area
        String arrayMenuItemImageName = arrayFormat + ".png";
        arrayTF.setStyle(String.format("-fx-background-image: url(resources/images/%s)", arrayMenuItemImageName));

    }

    /**
     * Handles selection of list structure element
     * @param event
     */
    @FXML
    public void setListFormat(ActionEvent event) {

        MenuItem menuItem = (MenuItem) event.getSource();
        String selected = menuItem.getText();
        // The slot comes from the parent menu's id, not from the item.
        String menuId = menuItem.getParentMenu().getId();

        // The last character is parsed as a 1-based slot: "field1" gives 0 and "field5" gives 4.
        int index = Integer.parseInt(menuId.substring(menuId.length() - 1)) - 1;

        // "Delete" removes that slot and shifts later fields one slot left, so [a, b, c] with slot
        // 2 deleted becomes [a, c].
        if (selected.equals("Delete")) {
            listStructure.remove(index);
        } else {
            // An existing slot is replaced in place. A pick in the first empty slot appends, so
            // with two fields set, a pick in field3 adds a third.
            if (index < listStructure.size()) {
                listStructure.remove(index);
                listStructure.add(index, selected);
            } else {
                listStructure.add(selected);
            }
        }

        // Redraws all five menus from listStructure. Filled slots read "field(type)" and are
        // enabled along with their Delete entry, the item at position 5. Slots past the list are
        // reset to "field" and disabled.
        for (int index1 = 0; index1 <= listMenus.size() - 1; index1++) {
            if (index1 > listStructure.size() - 1) {
                listMenus.get(index1).setText("field");
                listMenus.get(index1).setDisable(true);
            } else {
                listMenus.get(index1).setText(String.format("field(%s)", listStructure.get(index1)));
                listMenus.get(index1).setDisable(false);
                MenuItem menuItemDelete = listMenus.get(index1).getItems().get(5);
                menuItemDelete.setDisable(false);
            }
        }

        // The first empty slot is then enabled so a new field can be picked, with its Delete entry
        // off. When all five slots are filled, the last menu stays enabled with Delete on.
        if (listStructure.size() < listMenus.size()) {
            listMenus.get(listStructure.size()).setDisable(false);
            MenuItem menuItemDelete = listMenus.get(listStructure.size()).getItems().get(5);
            menuItemDelete.setDisable(true);
        } else {
            listMenus.get(listStructure.size() - 1).setDisable(false);
            MenuItem menuItemDelete = listMenus.get(listStructure.size() - 1).getItems().get(5);
            menuItemDelete.setDisable(false);
        }

    }

    /**
     * Handles add variable event
     */
    @FXML
    public void addVariable() {

        // Make sure the parameter is applicable
        String varName = variableTF.getText().trim();

        // The checks run in order: non-empty name, chosen format, name not already tracked. Each
        // failure only sets the status and leaves the form as it is.
        if (varName.equals("")) {
            systemStatusLB.setText("Variable name cannot be empty");
            return;
        }

        if (varFormat == null) {
            systemStatusLB.setText("Variable format has not been set");
            return;
        }

        if (Variable.has(varName)) {
            systemStatusLB.setText("Warning: variable " + varName + " already exist");
            return;
        }

        // if param is applicable, creates variable instance and update result
        new Variable(variableTF.getText(), varFormat);

        // updateAll queries every tracked variable on a worker thread.
        Task<Void> updateVarTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Variable.updateAll();
                return null;
            }
        };

        updateVarTask.setOnSucceeded(event -> {

            updateGUI("variable");
            // The name is looked up again after updateAll; if the model no longer holds it, the
            // status reports an unknown symbol.
            if (!Variable.has(varName)) {
                systemStatusLB.setText("Error: No symbol \"" + varName + "\" in current context");
            } else {
                systemStatusLB.setText("variable \"" + varName + "\" added");
            }

        });

        updateVarTask.setOnFailed(event -> systemStatusLB.setText("Failed to update variable section"));

        // The form is cleared right after the task starts, since the task uses the model and the
        // captured varName, not the form.
        new Thread(updateVarTask).start();

        // cleans up the textfield and image for the selected varFormat field
        variableTF.clear();
        varFormat = null;
        variableTF.setStyle("-fx-background-image: null");

    }

    /**
     * Handles add array event
     */
    @FXML
    public void addArray() {

        String arrayName = arrayTF.getText().trim();
        String arraySizeStr = arraySizeTF.getText().trim();

        if (arrayName.equals("")) {
            systemStatusLB.setText("Array name cannot be empty");
            return;
        }

        if (arraySizeStr.equals("")) {
            systemStatusLB.setText("Array size cannot be empty");
            return;
        }

        // Takes in only positive integer
        int arraySize;
        try {
            // Only positive ints pass: "0", "-3" and "abc" all reach the catch and give the same
            // message, while "4" passes.
            arraySize = Integer.parseInt(arraySizeStr);
            if (arraySize <= 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            systemStatusLB.setText("Array size must be positive int");
            return;
        }

        // The format check comes after the size checks, so a bad size is reported first.
        if (arrayFormat == null) {
            systemStatusLB.setText("Array format has not been set");
            return;
        }

        // reject repeated item
        if (Array.has(arrayName)) {
            systemStatusLB.setText("Warning: array " + arrayName + " already exist");
            return;
        }

        // The new array joins the model before the update task queries it.
        new Array(arrayName, arrayFormat, arraySize);

        Task<Void> updateArrayTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Array.updateAll();
                return null;
            }
        };

        updateArrayTask.setOnSucceeded(event -> {

            updateGUI("array");
            if (!Array.has(arrayName)) {
                systemStatusLB.setText("Error: No symbol \"" + arrayName + "\" in current context");
            } else {
                systemStatusLB.setText("array \"" + arrayName + "\" added");
            }

        });

        updateArrayTask.setOnFailed(event -> systemStatusLB.setText("Failed to update array section"));

        new Thread(updateArrayTask).start();

        // cleans up the textfield and image for the selected arrayFormat field
        arrayTF.clear();
        arraySizeTF.clear();
        arrayFormat = null;
        arrayTF.setStyle("-fx-background-image: null");

    }

    /**
     * Handles add list event
     */
    @FXML
    public void addList() {

        // Init some data and validate listName
        String name = listTF.getText().trim();

        if (name.equals("")) {
            systemStatusLB.setText("List name cannot be empty");
            return;
        }

        // Validate that list structure cannot be empty
        if (listStructure.isEmpty()) {
            systemStatusLB.setText("List structure cannot be empty");
            return;
        }

        // Validate that exactly one LINK is in a list
        int link = 0;
        for (String str : listStructure) {
            if (str.equals(Const.LINK)) {
                link++;
            }
        }
        if (link != 1) {
            systemStatusLB.setText("List structure must contains exact one link field!");
            return;
        }

        // Common validation
        if (List.has(name)) {
            systemStatusLB.setText("Warning: list " + listTF.getText() + " already exist");
            return;
        }

        // Executes adding behavior
        new List(name, followLinkCB.isSelected(), listStructure);

        Task<Void> updateListTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Updates every tracked list on a worker thread, then the success handler checks
                // that the new one was kept.
                List.updateAll();
                return null;
            }
        };

        updateListTask.setOnSucceeded(event -> {

            updateGUI("list");
            if (!List.has(name)) {
                systemStatusLB.setText("Error: No symbol \"" + name + "\" in current context");
            } else {
                systemStatusLB.setText("list \"" + name + "\" added");
            }

        });

        updateListTask.setOnFailed(event -> systemStatusLB.setText("Failed to update array section"));

        new Thread(updateListTask).start();

        // Clean up the input fields
        listTF.clear();
        // Resets the form: the structure is cleared, follow-link is unchecked, and the slot menus
        // go back to their starting state.
        listStructure.clear();
        // setting followLink to unchecked
        followLinkCB.setSelected(false);
        // reinit listMenu
        for (int index = 0; index <= listMenus.size() - 1; index++) {

            listMenus.get(index).setText("field");
            listMenus.get(index).setDisable(true);

            // Only slot one stays enabled, with Delete off, which matches the now-empty
            // listStructure.
            if (index == 0) {
                listMenus.get(index).setDisable(false);
                MenuItem menuItemDelete = listMenus.get(index).getItems().get(5);
                menuItemDelete.setDisable(true);
            }

        }

    }

    /**
     * Handles add breakpoint event
     */
    @FXML
    public void addBreakpoint() {

        String breakPointName = breakpointTF.getText().trim();

        // An empty or whitespace-only name is rejected before any model change.
        if (breakPointName.isEmpty()) {
            systemStatusLB.setText("Breakpoint name cannot be empty");
            return;
        }

        if (BreakPoint.has(breakPointName)) {
            systemStatusLB.setText("Warning: breakpoint " + breakPointName + " already exist");
            return;
        }

        // The breakpoint joins the model first; BreakPoint.updateAll then resolves it on the
        // worker thread.
        new BreakPoint(breakPointName);

        Task<Void> updateBreakpointTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                BreakPoint.updateAll();
                return null;
            }
        };

        updateBreakpointTask.setOnSucceeded(event -> {

            updateGUI("breakpoint");
            if (!BreakPoint.has(breakPointName)) {
                systemStatusLB.setText("Error: No symbol \"" + breakPointName + "\" in current context");
            } else {
                systemStatusLB.setText("breakpoint \"" + breakPointName + "\" added");
            }

        });

        updateBreakpointTask.setOnFailed(event -> systemStatusLB.setText("Failed to update breakpoint section"));

        new Thread(updateBreakpointTask).start();

        breakpointTF.clear();

    }

    /**
     * Handles debug info update event
     */
    @FXML
    public void saveDebug() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        // The header depends on whether a debug file already exists remotely: either it will be
        // overwritten, or "egt." plus the load file name will be created, so load file prog gives
        // egt.prog.
        if (FileBrowser.hasRemoteDebugFile) {
            alert.setTitle("Save the current debug configuration");
            alert.setHeaderText(FileBrowser.remoteDebugFileName + " will be overwritten with the following content");
        } else {
            alert.setTitle("Debug file creation confirmation");
            alert.setHeaderText("egt." + FileBrowser.remoteLoadFileName + " will be created with the following content");
        }

        ImageView icon = new ImageView(new Image("/resources/images/Egtapi_icon_2.png"));
        icon.setFitHeight(30);
        icon.setFitWidth(30);

        alert.setGraphic(icon);

        // The content is captured once, shown, and the same string is written, so the saved file
        // matches what was confirmed.
        String currentDebugContent = DebugInfo.getCurrentDebugContent();
        alert.setContentText(currentDebugContent);

        Optional<ButtonType> result = alert.showAndWait();
        // Only OK saves; Cancel or closing the dialog does nothing.
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            Task<Void> saveDebugTask = new Task<Void>() {
                @Override
                protected Void call() {
                    FileBrowser.updateTargetDebugFile(currentDebugContent);
                    return null;
                }
            };

            Thread saveDebugThread = new Thread(saveDebugTask);
            // A daemon thread does not keep the JVM running at exit. No success or failure handler
            // is attached.
            saveDebugThread.setDaemon(true);
            saveDebugThread.start();

        }

    }

    /**
     * Handles sets register format event
     * @param event
     */
    @FXML
    public void setRegisterFormat(ActionEvent event) {

        MenuItem selectedFormat = (MenuItem) event.getSource();

        String registerName;
        String registerFormat;

        // An item without an id sits in a register's submenu: the register comes from the
        // submenu's id, and the format joins the submenu and item texts. An item with an id names
        // the register itself, and its text is the format. If there is no parent menu, the catch
        // falls back to the item's id and an empty format.
        if (selectedFormat.getId() == null) {
            try {
                registerName = selectedFormat.getParentMenu().getId();
                registerFormat = selectedFormat.getParentMenu().getText() + selectedFormat.getText();
            } catch (Exception e) {
                registerName = selectedFormat.getId();
                registerFormat = "";
            }

        } else {
            registerName = selectedFormat.getId();
            registerFormat = selectedFormat.getText();
        }

        // Reset the register format
        Register.getRegisterList().get(registerName).setFormat(registerFormat);
        // Update register content
        updateGUI("register");

    }

    /**
     * Handles the hiding of List Code banner
     */
    @FXML
    public void hideBanner() {

        // Clears the model flag as well, so the banner stays hidden on later redraws until a new
        // load sets it again.
        Instruction.showBanner = false;
        listCodeWarningSP.setVisible(false);

    }

    /**
     * Updates all class member data
     * @throws Exception
     */
    private void updateData() throws Exception {
        // Called only from background tasks in load and the stepping handlers. The instruction
        // model comes first, then memory, registers, breakpoints, watched items and printed
        // output, and updateGUI reads them afterwards.
        Instruction.update();
        Memory.update();
        Register.updateAll();
        BreakPoint.updateAll();
        Variable.updateAll();
        Array.updateAll();
        model.List.updateAll();
        Print.update();
    }

    /**
     * Updates GUI content
     * @param sectionName
     */
    private void updateGUI(String sectionName) {

        // Section names match regardless of case. "all" covers instruction through print but not
        // "font" or "debug-file", which load requests separately.
        String updateSection = sectionName.toLowerCase();

        // update font
        if (updateSection.equals("font")) {

            // The font section restyles every resizable widget with the current fontSize. setStyle
            // replaces the whole inline style, so any colours or images a widget carries are
            // stated again here.
            currInstrTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            currInstrTranslateTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            prevInstrTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            prevInstrTranslateTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            variableTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            breakpointTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            arrayTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            arraySizeTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            listTF.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            stepBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            nextBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            stepoutBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            runBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            interruptBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            reloadBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            fileBrowserBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            terminalBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            loginBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            helpBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            decreaseFontSizeBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            increaseFontSizeBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            addVariableBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            addArrayBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            addListBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            addBreakpointBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            saveDebugBT.setStyle(String.format("-fx-font-size: %spx;", fontSize));

            // The load and debug file fields keep the colours DebugInfo chose while their size
            // changes.
            targetFileTF.setStyle(String.format("-fx-background-color: %s;" +
                    "-fx-text-fill: %s;" +
                    "-fx-font-size: %spx;", DebugInfo.loadFileBgColor, DebugInfo.loadFileTextColor, fontSize));
            debugFileTF.setStyle(String.format("-fx-background-color: %s;" +
                    "-fx-text-fill: %s;" +
                    "-fx-font-size: %spx;", DebugInfo.debugFileBgColor, DebugInfo.debugFileTextColor, fontSize));

            arrayTab.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            listTab.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            varTab.setStyle(String.format("-fx-font-size: %spx;", fontSize));

            // lookup finds the header node by its style class, so only the title text is resized
            // here.
            listCodeTitlePane.lookup(".title").setStyle(String.format("-fx-font-size: %spx;", fontSize));
            memoryTitlePane.lookup(".title").setStyle(String.format("-fx-font-size: %spx;", fontSize));
            stackTitlePane.lookup(".title").setStyle(String.format("-fx-font-size: %spx;", fontSize));

            listCodeArea.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            memoryArea.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            stackArea.setStyle(String.format("-fx-font-size: %spx;", fontSize));

            for (Label label : labels) {
                label.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            }

            // Each register field's style combines its register's image and text colour with the
            // current sizes. The key is the id minus "TF", so "r5TF" gives "r5".
            for (TextField textField : registerTFs) {
                textField.setStyle(String.format("-fx-background-image: url(resources/images/%s);"
                                + "-fx-background-size: %spx; "
                                + "-fx-font-size: %spx;"
                                + "-fx-text-fill: %s;",
                        Register.getRegisterList().get(textField.getId().substring(0, textField.getId().length()-2)).getImgURL(),
                        imgSize,
                        fontSize,
                        Register.getRegisterList().get(textField.getId().substring(0, textField.getId().length()-2)).getCurrentTfColor()
                ));
            }

            // pc, psr, ip, fp, sp and lr are styled again after the loop, replacing the loop's
            // style: pc and psr lose the image, and the other four get fixed text colours.
            pcTF.setStyle(String.format("-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    fontSize,
                    "#0000ff"));

            psrTF.setStyle(String.format("-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    fontSize,
                    Register.getRegisterList().get("psr").getCurrentTfColor()));
            ipTF.setStyle(String.format("-fx-background-image: url(resources/images/%s);"
                            + "-fx-background-size: %spx; "
                            + "-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    Register.getRegisterList().get("ip").getImgURL(),
                    imgSize,
                    fontSize,
                    "#000000"));
            fpTF.setStyle(String.format("-fx-background-image: url(resources/images/%s);"
                            + "-fx-background-size: %spx; "
                            + "-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    Register.getRegisterList().get("fp").getImgURL(),
                    imgSize,
                    fontSize,
                    "#ff00ff"));
            spTF.setStyle(String.format("-fx-background-image: url(resources/images/%s);"
                            + "-fx-background-size: %spx; "
                            + "-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    Register.getRegisterList().get("sp").getImgURL(),
                    imgSize,
                    fontSize,
                    "#ff0000"));
            lrTF.setStyle(String.format("-fx-background-image: url(resources/images/%s);"
                            + "-fx-background-size: %spx; "
                            + "-fx-font-size: %spx;"
                            + "-fx-text-fill: %s;",
                    Register.getRegisterList().get("lr").getImgURL(),
                    imgSize,
                    fontSize,
                    "#00008b"));

            memoryTitlePane.setStyle(String.format("-fx-font-size: %spx;", fontSize));
            stackTitlePane.setStyle(String.format("-fx-font-size: %spx;", fontSize));

            // refresh() reruns the cell factories, so the list rows pick up the new font and icon
            // size.
            variableLV.refresh();
            breakpointLV.refresh();
            arrayLV.refresh();
            listLV.refresh();

        }

        if (updateSection.equals("debug-file")) {

            // Without a remote debug file, the field reads "no debug file".
            if (FileBrowser.hasRemoteDebugFile) {
                debugFileTF.setText(FileBrowser.remoteDebugFileName);
            } else {
                debugFileTF.setText("no debug file");
            }

            targetFileTF.setText(FileBrowser.remoteLoadFileName);

            targetFileTF.setStyle(String.format("-fx-background-color: %s;" +
                    "-fx-text-fill: %s;" +
                    "-fx-font-size: %spx;", DebugInfo.loadFileBgColor, DebugInfo.loadFileTextColor, fontSize));
            debugFileTF.setStyle(String.format("-fx-background-color: %s;" +
                    "-fx-text-fill: %s;" +
                    "-fx-font-size: %spx;", DebugInfo.debugFileBgColor, DebugInfo.debugFileTextColor, fontSize));

        }

        if (updateSection.equals("instruction") || updateSection.equals("all")) {

            // Copies the four instruction strings from the model, including blanks set by run or
            // interrupt.
            currInstrTF.setText(Instruction.currInstr);
            currInstrTranslateTF.setText(Instruction.currInstrTranslate);
            prevInstrTF.setText(Instruction.prevInstr);
            prevInstrTranslateTF.setText(Instruction.prevInstrTranslate);

            // The banner shows only while the source is newer and the user has not hidden it.
            if (Instruction.sourceFileUpdated && Instruction.showBanner) {
                listCodeWarningSP.setVisible(true);
            } else {
                listCodeWarningSP.setVisible(false);
            }

            // The code text is replaced only when execution moves to another list file, so
            // stepping within one file keeps the text and its highlighting.
            if (Instruction.switchedToNewListFile) {
                listCodeArea.clear();
                listCodeArea.replaceText(0, 0, Instruction.getListCode());
            }

            listCodeTitlePane.setText("List Code (" + Instruction.currentFileName + ":" + Instruction.currentLineNumber + ")");
            listCodeArea.moveTo(Instruction.currentLineNumber - 1, 0);
            listCodeArea.showParagraphAtTop(Instruction.currentLineNumber - 4);

        }

        if (updateSection.equals("register") || updateSection.equals("all")){

            // The same id-to-key rule as the font section applies here. The text is the register
            // value in its chosen format, and the style is set again with the current image and
            // colour.
            for (TextField textField : registerTFs) {
                String registerName = textField.getId().substring(0, textField.getId().length()-2);
                textField.setText(Register.getRegisterList().get(registerName).getValueFormatted());
                textField.setStyle(String.format("-fx-background-image: url(resources/images/%s);-fx-background-size: %spx; -fx-font-size: %spx;-fx-text-fill: %s;", Register.getRegisterList().get(registerName).getImgURL(), imgSize, fontSize, Register.getRegisterList().get(registerName).getCurrentTfColor()));
            }

        }

        if (updateSection.equals("memory") || updateSection.equals("all")) {
            // The memory node placed at load is updated in place, so no content swap is needed.
            Memory.updatePrettyPrint();
        }

        if (updateSection.equals("stack") || updateSection.equals("all")) {
            // Unlike memory, the stack view gets a fresh node from Stack on every redraw.
            stackTitlePane.setContent(Stack.getPrettyPrint());
        }

        if (updateSection.equals("variable") || updateSection.equals("all")) {
            // The list is rebuilt from the model map's values, in that map's iteration order.
            variableLV.getItems().clear();
            for (Variable variable : Variable.getVariableList().values()) {
                variableLV.getItems().add(variable);
            }
        }

        if (updateSection.equals("breakpoint") || updateSection.equals("all")) {

            // The status starts empty, and each reached breakpoint overwrites it, so the last
            // reached one in map order is shown; with none reached, the label is cleared. A
            // reached breakpoint whose isStop is true disables stepping and leaves reload enabled.
            String systemStatusLabelText = "";
            breakpointLV.getItems().clear();
            for (BreakPoint breakPoint : BreakPoint.getBreakPointList().values()) {
                breakpointLV.getItems().add(breakPoint);
                if (breakPoint.isReached()) {
                    systemStatusLabelText = "Program stopped at label: \"" + breakPoint.getBreakPointName() + "\"";
                    if (breakPoint.isStop()) {
                        nextBT.setDisable(true);
                        stepBT.setDisable(true);
                        stepoutBT.setDisable(true);
                        runBT.setDisable(true);
                        reloadBT.setDisable(false);
                    }
                }
            }
            systemStatusLB.setText(systemStatusLabelText);

        }

        if (updateSection.equals("array") || updateSection.equals("all")) {
            arrayLV.getItems().clear();
            for (Array array : Array.getArrayList().values()) {
                arrayLV.getItems().add(array);
            }
        }

        if (updateSection.equals("list") || updateSection.equals("all")) {
            listLV.getItems().clear();
            for (model.List list : model.List.getListList().values()) {
                listLV.getItems().add(list);
            }
        }

        if (updateSection.equals("print") || updateSection.equals("all")){
            // The whole stdout text is replaced on each redraw with Print's content.
            stdoutTA.setText(Print.getStdoutContent());
        }

    }

}
