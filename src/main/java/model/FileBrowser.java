/*
 * Keeps one SFTP channel to the remote account and combines it with one-shot shell commands sent
 * through Comm. It mirrors the remote work folder as a JavaFX tree and runs load, compile, edit,
 * restore, turn-in, prepare and request-extension workflows. Each workflow starts with a prepare
 * step that checks the selected tree items and stores remote paths and a local temp file in static
 * fields. Later steps read those fields, so the prepare call must come first. Script output is
 * redirected to a remote file, downloaded into a temp file and read back as US-ASCII text by the
 * get…Content methods.
 */
package model;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import controller.EgtapiController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class FileBrowser {

    /**
     * Shared by every method. It is opened once in the static initializer, and its cd into the
     * root folder makes relative paths and pwd() resolve inside that folder.
     */
    private static ChannelSftp channelSftp;

    /**
     * Set by prepareLoadFile from the selected node; when that method is called with noErrors
     * true, these keep the values from the previous call.
     */
    public static String remoteLoadFileName;
    public static String remoteLoadFileDirPath;// parent path
    public static String remoteLoadFileFullPath;
    /**
     * Either egt. or .egt. followed by the load file name; updateTargetDebugFile writes to the
     * matching full path.
     */
    public static String remoteDebugFileName;
    private static String remoteDebugFileFullPath;
    /**
     * Assigned only when a remote debug file was found and downloaded; otherwise it keeps whatever
     * an earlier load left.
     */
    static File localTmpDebugFile;
    public static boolean hasRemoteDebugFile;


    /**
     * Filled by prepareCompileFile. The first entry fixes the working directory, default base name
     * and extension used by compile and the getters.
     */
    private static ArrayList<FileNode> compileList;
    /**
     * Local temp files holding downloaded copies of the compiler's .error and .list outputs;
     * isErrorOccurs compares their sizes.
     */
    private static File remoteErrorFile;
    private static File remoteListFile;

    private static File localTurninResultTmpFile;
    public static File localTurninTmpFile;
    public static String remoteTurninFileName;
    public static String remoteTurninFileFullPath;
    public static String remoteTurninFileDirPath;
    public static String remoteTurninFileExt;
    private static File localPrepareResultTmpFile;
    private static File localReqextResultTmpFile;

    public static File localRestoreTmpFile;
    public static String remoteRestoreFileName;
    public static String remoteRestoreFileFullPath;
    public static String remoteRestoreFileDirPath;
    public static String remoteRestoreFileExt;

    public static File localEditTmpFile;
    public static String remoteEditFileName;
    public static String remoteEditFileFullPath;
    public static String remoteEditFileDirPath;
    public static String remoteEditFileExt;

    private static String remoteRootFullPath;
    /**
     * Maps each absolute remote path to its tree item. refresh rebuilds it and relies on a folder
     * being inserted as a child entry before its own listing block is read.
     */
    private static HashMap<String, TreeItem<FileNode>> fileTree = new HashMap<>();
    /**
     * Paths of folders the user has expanded; it is not cleared by refresh, so rebuilt folders can
     * be reopened.
     */
    private static HashSet<String> expandedFolder = new HashSet<>();

    /**
     * Status text for the main panel; every write in this class goes through Platform.runLater so
     * the change happens on the JavaFX application thread.
     */
    public static SimpleStringProperty message_to_display_at_main_panel = new SimpleStringProperty("");

    private static Image folder_collapse = new Image("/resources/images/folder_collapse3.png");
    private static Image folder_expand = new Image("/resources/images/folder_expand3.png");
    private static Image txt = new Image("/resources/images/txt.png");
    private static Image exe = new Image("/resources/images/exe.png");

    static {
        // Runs once at class load: opens an SFTP channel on the layer-two session, then cds into
        // the remote root folder, creating it first if lstat fails. Any failure becomes
        // ExceptionInInitializerError, after which later use of the class throws
        // NoClassDefFoundError.
        try {
            channelSftp = (ChannelSftp) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("sftp");
            channelSftp.connect();
            if (isExist(Const.rootFolderNameRemote)) channelSftp.cd(Const.rootFolderNameRemote);
            else {
                channelSftp.mkdir(Const.rootFolderNameRemote);
                channelSftp.cd(Const.rootFolderNameRemote);
            }

        } catch (Exception e) {
            throw new ExceptionInInitializerError("Error opening the root folder " + Const.rootFolderNameRemote + " on the server: " + e.getMessage());
        }
    }

    /**
     * lstat does not follow links, so a symlink counts as existing even if its target is gone; any
     * SftpException reads as absent.
     */
    private static boolean isExist(String path) {
        try {
            channelSftp.lstat(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word. Example: it's becomes 'it'\''s'. A null
     * input becomes the word null through String.valueOf.
     */
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * Splits on runs of whitespace and quotes each word on its own, so "-g  -v" becomes '-g' '-v'
     * and stays two arguments. Null or blank input yields an empty string, because the single
     * empty token is skipped.
     */
    private static String shellQuoteWords(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String w : s.trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(shellQuote(w));
        }
        return sb.toString();
    }

    /**
     * Checks that exactly one executable with extension arm is selected and records its paths. It
     * then looks for an existing debug file beside it and downloads it. With noErrors true the
     * checks are skipped and the paths from the previous call are reused.
     */
    public static void prepareLoadFile(LinkedList<EgtapiController.MyTreeItem> selected_treeitems, boolean noErrors) throws Exception {
        // Cleared before validation so a rejected selection does not report a debug file from an
        // earlier load.
        hasRemoteDebugFile = false;
        if (noErrors == false) {
            if (selected_treeitems.size() != 1)
                throw new Exception("Please select one file to load");

            FileNode loadFileNode = selected_treeitems.get(0).treeItem.getValue();

            remoteLoadFileName = loadFileNode.fullFileName;
            remoteLoadFileDirPath = loadFileNode.fullParentPath;
            remoteLoadFileFullPath = loadFileNode.fullPath;

            if (loadFileNode.isExe == false)
                throw new Exception("Please select an executable file to load");
            if (loadFileNode.fileExt.equals("arm") == false)
                throw new Exception("Please select an ARM executable file to load");

        }

        // The visible name is tried first, then the hidden one. If neither exists, the hidden path
        // stays selected, so updateTargetDebugFile later creates it. Example: for prog.arm it
        // checks egt.prog.arm, then .egt.prog.arm.
        remoteDebugFileName = "egt." + remoteLoadFileName;
        remoteDebugFileFullPath = remoteLoadFileDirPath + "/" + remoteDebugFileName;

        try {
            if (isExist(remoteDebugFileFullPath) == false) {// debug file does not exist on server
                remoteDebugFileName = ".egt." + remoteLoadFileName;
                remoteDebugFileFullPath = remoteLoadFileDirPath + "/" + remoteDebugFileName;
            }
            if (isExist(remoteDebugFileFullPath)) {// debug file already exist on server
                hasRemoteDebugFile = true;
                // download this debug file

                localTmpDebugFile = File.createTempFile("egt-" + remoteLoadFileName, "-debug");// download the debug file
                channelSftp.get(remoteDebugFileFullPath, localTmpDebugFile.getPath());

            }
        } catch (Exception e) {
            // Any failure here, including temp-file creation, surfaces with this one message.
            throw new Exception("Error downloading debug file");
        }
    }

    /**
     * Rebuilds fileTree from a recursive long listing of the root folder. The output is a series
     * of blocks, each a header line ending in a colon, then one line per entry, then a blank line.
     * The outer loop reads headers and the inner loop reads the entries of that header's block.
     */
    public static void refresh() throws Exception {
        fileTree.clear();

        String line;

        try {
            // -L reports what symlinks point to, so a link to an executable shows its target's
            // mode bits. Directories come first in each block, and $PWD is expanded by the remote
            // shell.
            String directory_result = Comm.sendOneTimeCommand("ls -LRl --group-directories-first $PWD/" + Const.rootFolderNameRemote);
            TreeItem<FileNode> folder = null;
            ImageView folder_img = null;

            FileNode fn;
            Scanner scanner = new Scanner(directory_result);
            String[] sp;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                if (line.length() == 0) continue; // skip blank line
                sp = line.split(" ");
                // A header such as /x/root/src: contains no spaces, so splitting yields a single
                // token, while entry lines yield many.
                if (sp.length == 1) {// a folder
                    line = sp[0].substring(0, sp[0].length() - 1);// remove ':'
                    // The recursive listing prints a parent's block before its subfolders, so this
                    // subfolder was already added as a plain child entry; that item is reused and
                    // marked as a directory.
                    if (fileTree.containsKey(line)) {
                        // folder is a subfolder of another foler//because the listing is sorted
                        folder = fileTree.get(line);
                        fn = folder.getValue();// get the foler information from the treemap
                        fn.isDir = true;
                        folder_img = new ImageView(folder_collapse);
                        folder_img.setFitHeight(20);
                        folder_img.setFitWidth(20);
                        folder.setGraphic(folder_img);


                    } else {
                        // The first header, the root folder itself, is not yet in the map; its
                        // path becomes remoteRootFullPath, which getRoot looks up.
                        fn = new FileNode(line);// line is full path
                        fn.isDir = true;
                        remoteRootFullPath = fn.fullPath;// absolute path of the remote root folder
                        folder_img = new ImageView(folder_collapse);
                        folder_img.setFitHeight(20);
                        folder_img.setFitWidth(20);
                        folder = new TreeItem<FileNode>(fn, folder_img);
                        folder.setExpanded(true);
                        fileTree.put(fn.fullPath, folder);
                    }

                    // Restores expansion from before the refresh; the root item is expanded
                    // regardless.
                    if (expandedFolder.contains(folder.getValue().fullPath)) {
                        folder.setExpanded(true);
                    }
                    // Swaps the folder icon and adds or removes the path in expandedFolder each
                    // time the item opens or closes. This set is how expansion survives the next
                    // refresh. The item is read from the property's bean.
                    folder.expandedProperty().addListener((observable, oldValue, newValue) -> {
                        TreeItem<FileNode> bean = (TreeItem<FileNode>) ((BooleanProperty) observable).getBean();
                        ImageView folder_img2;
                        if (bean.isExpanded()) {
                            folder_img2 = new ImageView(folder_expand);
                            expandedFolder.add(bean.getValue().fullPath);
                        } else {
                            folder_img2 = new ImageView(folder_collapse);
                            expandedFolder.remove(bean.getValue().fullPath);
                        }
                        folder_img2.setFitHeight(20);
                        folder_img2.setFitWidth(20);
                        bean.setGraphic(folder_img2);
                        bean.getValue().isDir = true;
                    });


                    while (scanner.hasNextLine()) {

                        line = scanner.nextLine();
                        // A blank line ends the current block and hands control back to the outer
                        // loop for the next header.
                        if (line.length() == 0) break;

                        sp = line.split(" ");

                        // The total N line at the top of each block splits into only two tokens
                        // and is skipped; for real entries the last token is taken as the name.
                        if (sp.length > 2) {
                            fn = new FileNode(folder.getValue().fullPath + '/' + sp[sp.length - 1]);
                            // The first character of the mode string is the type and the last is
                            // the others-execute bit. Example: -rwxr-xr-x counts as executable,
                            // -rwxr-x--- does not, and drwxr-xr-x is a folder.
                            if (sp[0].charAt(sp[0].length() - 1) == 'x' && sp[0].charAt(0) != 'd') {// exectable file
                                folder_img = new ImageView(exe);
                                fn.isExe = true;
                            } else folder_img = new ImageView(txt);

                            folder_img.setFitHeight(20);
                            folder_img.setFitWidth(20);
                            TreeItem<FileNode> file = new TreeItem<FileNode>(fn, folder_img);
                            folder.getChildren().add(file);
                            // Subfolders are also added here as plain children; the later header
                            // for the same path finds this entry and turns it into a folder.
                            fileTree.put(fn.fullPath, file);
                        }
                    }//end of inner while

                }//end of if
            }//end of outer while
        } catch (Exception exception) {
            // fileTree was cleared at the start, so after a failure it may hold only part of the
            // tree.
            throw new Exception("Error parsing/constructing file index tree!");
        }
    }

    /**
     * Refuses to run when something named name already sits in the working directory. Otherwise it
     * runs the script name from the bin/prepare folder chosen by suffix, with all output
     * redirected to name.prepare. That file is then downloaded for getPrepareResultContent and
     * deleted on the server.
     */
    public static void prepare(String suffix, String name) throws Exception {
        if (isExist(getPWD() + "/" + name)) {
            throw new Exception("Failed to execute prepare script because " + name + " already found in your directory");
        } else {
            //make result command
            Comm.sendOneTimeCommand("bash -c " + shellQuote(shellQuote("/home/cs25500" + suffix + "/bin/prepare/" + name) + " > " + shellQuote(getPWD() + "/" + name + ".prepare") + " 2>&1"));
            // The redirected output file appearing is the success check; the script's exit status
            // is not read, so its output is shown whether it succeeded or not.
            if (isExist(getPWD() + "/" + name + ".prepare")) {
                try {
                    localPrepareResultTmpFile = File.createTempFile("egt-" + name, "-prepare");
                    channelSftp.get(FileBrowser.getPWD() + "/" + name + ".prepare", localPrepareResultTmpFile.getPath());
                } catch (Exception e) {
                    throw new Exception("error occurs when reading prepare result from server");
                }
                try {
                    // Deleting the server copy leaves the local temp file as the only copy of the
                    // result.
                    channelSftp.rm(FileBrowser.getPWD() + "/" + name + ".prepare");
                } catch (Exception e) {
                    throw new Exception("error occurs when removing prepare result from server");
                }
            } else {
                throw new Exception("Failed to execute prepare script");
            }
        }
    }

    /**
     * Same flow as prepare without the existence check. It runs req-ext with name as its argument,
     * captures the output in name.reqext, downloads it for getReqextResultContent and removes it
     * remotely.
     */
    public static void reqext(String suffix, String name) throws Exception {
        // Quoting is nested. The inner shellQuote calls make the script path, argument and output
        // path single literal words. The outer call turns the whole line into one argument for
        // bash -c, so the redirection happens inside that bash.
        Comm.sendOneTimeCommand("bash -c " + shellQuote(shellQuote("/home/cs25500" + suffix + "/req-ext") + " " + shellQuote(name) + " > " + shellQuote(getPWD() + "/" + name + ".reqext") + " 2>&1"));
        if (isExist(getPWD() + "/" + name + ".reqext")) {
            try {
                localReqextResultTmpFile = File.createTempFile("egt-" + name, "-reqext");
                channelSftp.get(FileBrowser.getPWD() + "/" + name + ".reqext", localReqextResultTmpFile.getPath());
            } catch (Exception e) {
                throw new Exception("error occurs when reading request extension result from server");
            }
            try {
                channelSftp.rm(FileBrowser.getPWD() + "/" + name + ".reqext");
            } catch (Exception e) {
                throw new Exception("error occurs when removing request extension result from server");
            }
        } else {
            throw new Exception("Failed to execute request extension script");
        }
    }

    /**
     * Accepts any number of selections whose extension is s, java, c, cc or h, compared ignoring
     * case. A file without an extension never matches. The list is replaced first, so after a
     * rejection it holds only the files accepted before the bad one.
     */
    public static void prepareCompileFile(LinkedList<EgtapiController.MyTreeItem> selected_items) throws Exception {
        if (selected_items.size() == 0) throw new Exception("No file is being selected");
        compileList = new ArrayList<>();

        for (EgtapiController.MyTreeItem ti : selected_items) {
            if (Arrays.asList("s", "java", "c", "cc", "h").stream().noneMatch(ext -> ext.trim().equalsIgnoreCase(ti.treeItem.getValue().fileExt))) {
                throw new Exception("File " + ti.treeItem.getValue().fullFileName + " is not compilable");
            }
            compileList.add(ti.treeItem.getValue());
        }

    }

    /**
     * Runs the Const.as255Remote command with the flag words and error words, then the quoted base
     * name, then every file's absolute path. The command is expected to leave baseFileName.error
     * and baseFileName.list in the compile folder. Both are downloaded; a failed get rethrows with
     * the SFTP message.
     */
    public static void compile(String baseFileName, String compileFlag, String error) throws Exception {
        String compileFiles, compileDirPath;
        try {
            // Needs prepareCompileFile first. The first file's folder is the working directory for
            // all files, which still reaches files elsewhere because each is passed by full path.
            compileDirPath = compileList.get(0).fullParentPath;
            StringBuilder sb = new StringBuilder();
            sb.append(shellQuote(baseFileName)).append(" ");
            for (FileNode fn : compileList) {
                sb.append(shellQuote(fn.fullPath)).append(" ");
            }
            compileFiles = sb.toString();

            // The cd-then-run line is quoted once more for bash -c, so the cd applies only to that
            // bash. Example: base prog, flags -g, files /r/a.s and /r/b.s gives cd '/r' then the
            // command with '-g', the error words, then 'prog' '/r/a.s' '/r/b.s'.
            Comm.sendOneTimeCommand("bash -c " + shellQuote("cd " + shellQuote(compileDirPath) + ";" + Const.as255Remote + " " + shellQuoteWords(compileFlag) + " " + shellQuoteWords(error) + " " + compileFiles));
            //retrieve error file and list file
            remoteErrorFile = File.createTempFile("egt-" + baseFileName, "-error");
            remoteListFile = File.createTempFile("egt-" + baseFileName, "-list");
            // Output names are fixed: base name plus .error and .list in the compile folder.
            channelSftp.get(compileDirPath + "/" + baseFileName + ".error", remoteErrorFile.getPath());
            channelSftp.get(compileDirPath + "/" + baseFileName + ".list", remoteListFile.getPath());

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Records the single selected file as the edit target if it is neither a folder nor an
     * executable, and creates an empty local temp file. loadEditFileContent and uploadEditFile
     * then work from these fields.
     */
    public static void prepareEditFile(LinkedList<EgtapiController.MyTreeItem> selected_items) throws Exception {
        if (selected_items.size() != 1) throw new Exception("Please select one file to edit");
        FileNode tmpFileNode = selected_items.get(0).treeItem.getValue();

        if (tmpFileNode.isDir == true || tmpFileNode.isExe == true) throw new Exception("Please select editable file to edit");
        remoteEditFileFullPath = tmpFileNode.fullPath;
        remoteEditFileDirPath = tmpFileNode.fullParentPath;
        remoteEditFileName = tmpFileNode.fullFileName;
        remoteEditFileExt = tmpFileNode.fileExt;

        try {
            localEditTmpFile = File.createTempFile("egt-" + remoteEditFileName, "-edit");
        } catch (Exception e) {
            throw new Exception("Error creating local temp edit file");
        }


    }

    /**
     * A leftover hidden name~ copy means an earlier upload stopped after its first phase.
     * recoverEditFile finishes that upload before the download, so the editor gets the newest
     * content.
     */
    public static void loadEditFileContent() throws Exception {
        try {
            if (isExist(remoteEditFileDirPath + "/." + remoteEditFileName + "~")) recoverEditFile();
        } catch (Exception e) {
            throw new Exception("Error: failed to recover file, please try again");
        }

        try {
            channelSftp.get(remoteEditFileFullPath, localEditTmpFile.getPath());
        } catch (Exception e) {
            throw new Exception("Error downloading remote edit file");
        }
    }

    /**
     * Mirrors prepareEditFile for the restore fields; the temp file later receives whichever
     * backup loadRevisionFileContent fetches.
     */
    public static void prepareRestoreFile(LinkedList<EgtapiController.MyTreeItem> selected_items) throws Exception {
        if (selected_items.size() != 1) throw new Exception("Please select one file to restore");
        FileNode tmpFileNode = selected_items.get(0).treeItem.getValue();

        if (tmpFileNode.isDir == true || tmpFileNode.isExe == true) throw new Exception("Please select restorable file to restore");
        remoteRestoreFileFullPath = tmpFileNode.fullPath;
        remoteRestoreFileDirPath = tmpFileNode.fullParentPath;
        remoteRestoreFileName = tmpFileNode.fullFileName;
        remoteRestoreFileExt = tmpFileNode.fileExt;

        try {
            localRestoreTmpFile = File.createTempFile("egt-" + remoteRestoreFileName, "-restore");
        } catch (Exception e) {
            throw new Exception("Error creating local temp restore file");
        }
    }

    /**
     * Lists the backups of the restore target under .bak/<day folder>/ whose names start with the
     * file name. Each becomes a FileNode whose display name shows the original name and the
     * timestamp from its suffix.
     */
    public static ArrayList<FileNode> loadRestoreFileList(boolean reversed) throws Exception {

        ArrayList<FileNode> backupList = new ArrayList<>();
        String line;
        try {
            // Only the two * are left unquoted, so the remote shell expands them across all day
            // folders. Because the arguments are files, each non-blank output line is one
            // long-format entry whose last token is the backup's path.
            String directory_result = Comm.sendOneTimeCommand("ls -LRl --group-directories-first " + shellQuote(FileBrowser.remoteRestoreFileDirPath + "/.bak/") + "*/" + shellQuote(FileBrowser.remoteRestoreFileName) + "*");

            Scanner scanner = new Scanner(directory_result);
            String[] sp;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                if (line.length() == 0) continue; // skip blank line
                sp = line.split(" ");

                // backup names end with ".yyyyMMdd-HHmmss-SSS"
                String filepath = sp[sp.length - 1];
                String oldName = new File(filepath).getName();
                // Offsets count back through the 20-character suffix: dot, 8 date digits, dash, 6
                // time digits, dash, 3 millisecond digits. Example: a.s.11112233-445566-777 gives
                // origName a.s and the label a.s (1111-22-33 44:55:66.777).
                String origName = oldName.substring(0, oldName.length() - 20);
                String timestamp_yyyy = oldName.substring(oldName.length() - 19, oldName.length() - 15);
                String timestamp_mm = oldName.substring(oldName.length() - 15, oldName.length() - 13);
                String timestamp_dd = oldName.substring(oldName.length() - 13, oldName.length() - 11);
                String timestamp_h = oldName.substring(oldName.length() - 10, oldName.length() - 8);
                String timestamp_m = oldName.substring(oldName.length() - 8, oldName.length() - 6);
                String timestamp_s = oldName.substring(oldName.length() - 6, oldName.length() - 4);
                String timestamp_ms = oldName.substring(oldName.length() - 3);
                FileNode file = new FileNode(sp[sp.length - 1]);
                file.fullFileName = String.format("%s (%s-%s-%s %s:%s:%s.%s)", origName, timestamp_yyyy, timestamp_mm, timestamp_dd, timestamp_h, timestamp_m, timestamp_s, timestamp_ms);
                backupList.add(file);
            }
            // ls lists names in ascending order, so the embedded timestamps put the oldest first;
            // reversing puts the newest first.
            if (reversed) Collections.reverse(backupList);
            return backupList;
        } catch (Exception e) {
            throw new Exception(e);
        }


    }

    /**
     * Overwrites the one shared restore temp file with the chosen backup and returns its text, so
     * the temp file then holds what uploadRestoreFile would put back. synchronized, so concurrent
     * previews take turns on that file. A read failure returns Unknown Error, while a download
     * failure throws.
     */
    public static synchronized String loadRevisionFileContent(String backupPath) throws Exception {
        try {
            channelSftp.get(backupPath, localRestoreTmpFile.getPath());
        } catch (Exception e) {
            throw new Exception("Error downloading remote restore file");
        }

        try {
            byte[] encoded = Files.readAllBytes(Paths.get(localRestoreTmpFile.getPath()));
            // US-ASCII decoding turns every byte above 127 into the replacement character; the
            // other content readers below do the same.
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    /**
     * Applies the edit checks plus the compilable extension list, then records the turn-in target
     * and creates its local temp file.
     */
    public static void prepareTurninFile(LinkedList<EgtapiController.MyTreeItem> selected_items) throws Exception {
        if (selected_items.size() != 1) throw new Exception("Please select one file to turn in");
        FileNode tmpFileNode = selected_items.get(0).treeItem.getValue();

        if (tmpFileNode.isDir == true || tmpFileNode.isExe == true) throw new Exception("You cannot turn-in this type of file");
        if (Arrays.asList("s", "java", "c", "h", "cc").stream().noneMatch(ext -> ext.trim().equalsIgnoreCase(tmpFileNode.fileExt))) {
            throw new Exception("You cannot turn-in this type of file");
        }

        remoteTurninFileFullPath = tmpFileNode.fullPath;
        remoteTurninFileDirPath = tmpFileNode.fullParentPath;
        remoteTurninFileName = tmpFileNode.fullFileName;
        remoteTurninFileExt = tmpFileNode.fileExt;

        try {
            localTurninTmpFile = File.createTempFile("egt-" + remoteTurninFileName, "-submit");
        } catch (Exception e) {
            throw new Exception("Error creating local temp turn-in file");
        }
    }

    /**
     * Downloads the target into the temp file created by prepareTurninFile.
     */
    public static void loadTurninFileContent() throws Exception {
        try {
            channelSftp.get(remoteTurninFileFullPath, localTurninTmpFile.getPath());
        } catch (Exception e) {
            throw new Exception("Error downloading remote turn in file");
        }
    }

    /**
     * Runs the turnin script from the working directory with the file's absolute path and the
     * split flags, capturing output in the hidden .<name>.submit beside the file. As in prepare,
     * that file's existence is the success check. It is downloaded for getTurninResultContent and
     * then deleted.
     */
    public static void turnin(String courseSuffix, String turninFlag) throws Exception {
        Comm.sendOneTimeCommand("bash -c " + shellQuote("cd " + shellQuote(FileBrowser.getPWD()) + " && " + shellQuote("/home/cs25500" + courseSuffix + "/turnin") + " " + shellQuote(remoteTurninFileFullPath) + " " + shellQuoteWords(turninFlag) + " > " + shellQuote(remoteTurninFileDirPath + "/." + remoteTurninFileName + ".submit") + " 2>&1"));
        // With &&, a failed cd skips the script, no result file appears and the call fails here.
        if (isExist(remoteTurninFileDirPath + "/." + remoteTurninFileName + ".submit")) {
            try {
                localTurninResultTmpFile = File.createTempFile("egt-" + remoteTurninFileName, "-submit");
                channelSftp.get(remoteTurninFileDirPath + "/." + remoteTurninFileName + ".submit", localTurninResultTmpFile.getPath());
            } catch (Exception e) {
                throw new Exception("error occurs when reading turn-in result from server");
            }
            try {
                channelSftp.rm(remoteTurninFileDirPath + "/." + remoteTurninFileName + ".submit");
            } catch (Exception e) {
                throw new Exception("error occurs when removing turn-in result from server");
            }
        } else {
            throw new Exception("Failed to execute turn-in script");
        }
    }


    /**
     * Passes no local file, so only the backup and rename phases run, promoting the leftover name~
     * copy to the real file.
     */
    public static void recoverEditFile() throws Exception {
        twoPhaseFileUploader(null, remoteEditFileName, remoteEditFileFullPath, remoteEditFileDirPath);
    }

    public static void uploadRestoreFile() throws Exception {
        twoPhaseFileUploader(localRestoreTmpFile, remoteRestoreFileName, remoteRestoreFileFullPath, remoteRestoreFileDirPath);
    }

    public static void uploadEditFile() throws Exception {
        twoPhaseFileUploader(localEditTmpFile, remoteEditFileName, remoteEditFileFullPath, remoteEditFileDirPath);
    }

    /**
     * Replaces a remote file in resumable steps. It uploads to a hidden name~ beside the file,
     * copies the current file to .bak/<day>/name.<timestamp> and touches a .OK marker. Only if the
     * marker exists does it move name~ over the file and delete the marker. If it stops after the
     * upload, the ~ copy is left for recoverEditFile to finish.
     */
    private static void twoPhaseFileUploader(File localTmpFile, String fileName, String remoteFullPath, String remoteDirPath) throws Exception {
        try {

            // Null means the ~ copy is already on the server from an interrupted run.
            if (localTmpFile != null) {
                try (FileInputStream in = new FileInputStream(localTmpFile)) {
                    channelSftp.put(in, remoteDirPath + "/." + fileName + "~");
                }
            }

        } catch (Exception e) {
            throw new Exception("Upload failed");
        }

        try {
            // The date parts stay outside the quotes so the remote shell expands them. The &&
            // chain creates the .OK marker only if both the folder creation and the copy
            // succeeded. The backup name ends in the yyyyMMdd-HHmmss-SSS suffix that
            // loadRestoreFileList parses.
            Comm.sendOneTimeCommand("mkdir -p " + shellQuote(remoteDirPath + "/.bak/") + "$(date +%Y%m%d) && cp " + shellQuote(remoteFullPath) + " " + shellQuote(remoteDirPath + "/.bak/") + "\"$(date +%Y%m%d)\"/" + shellQuote(fileName + ".") + "\"$(date +%Y%m%d-%H%M%S-%3N)\" && touch " + shellQuote(remoteDirPath + "/." + fileName + ".OK"));
        } catch (Exception e) {
            throw new Exception("Upload succeed, but backup failed. Egtapi will redo backup next time you open the same file");
        }

        // The swap runs only when the marker shows that the backup chain completed.
        if (isExist(remoteDirPath + "/." + fileName + ".OK")) {
            try {
                // The marker is removed only after the move succeeds, so a failed move leaves both
                // the ~ copy and the marker in place.
                Comm.sendOneTimeCommand("mv " + shellQuote(remoteDirPath + "/." + fileName + "~") + " " + shellQuote(remoteFullPath) + " && rm " + shellQuote(remoteDirPath + "/." + fileName + ".OK"));
            } catch (Exception e) {
                throw new Exception("Backup succeed, but replace file failed.");
            }
        } else throw new Exception("OK file not found");
    }


    /**
     * Writes result to a new local temp file and uploads it to the debug path chosen by
     * prepareLoadFile; mode 0 is ChannelSftp.OVERWRITE, replacing any existing copy. Nothing is
     * thrown: progress and errors are reported through message_to_display_at_main_panel.
     */
    public static void updateTargetDebugFile(String result) {
        if (hasRemoteDebugFile) Platform.runLater(() -> message_to_display_at_main_panel.set("updating debug file to server..."));
        else Platform.runLater(() -> message_to_display_at_main_panel.set("creating debug file on server..."));
        try {

            File tmpfile = File.createTempFile("Egtapi-", "-debug");
            FileWriter fw = new FileWriter(tmpfile);
            fw.write(result);
            fw.flush();
            fw.close();
            try (FileInputStream in = new FileInputStream(tmpfile)) {
                channelSftp.put(in, remoteDebugFileFullPath, 0);
            }
            tmpfile.deleteOnExit();// delete if jvm is closed

            if (hasRemoteDebugFile) Platform.runLater(() -> message_to_display_at_main_panel.set("\"" + remoteDebugFileName + "\" was successfully updated"));
            else Platform.runLater(() -> message_to_display_at_main_panel.set("\"" + remoteDebugFileName + "\" was successfully created"));

        } catch (Exception ex) {
            Platform.runLater(() -> message_to_display_at_main_panel.set("Error at updateTargetDebugFile: " + ex.getMessage()));
        }


    }

    /**
     * Returns the channel's current remote directory, which stays at the root folder because
     * nothing here cds after the static initializer. On failure the message goes to the status
     * property and a placeholder text is returned instead of a path.
     */
    public static String getPWD() {

        try {
            return channelSftp.pwd();
        } catch (Exception e) {
            Platform.runLater(() -> {
                FileBrowser.message_to_display_at_main_panel.set(e.getMessage());
            });
            return "error in getting path --> getPWD()";
        }

    }

    /**
     * Null until refresh has run once, because remoteRootFullPath is set only there.
     */
    public static TreeItem<FileNode> getRoot() {
        return fileTree.get(remoteRootFullPath);
    }

    /**
     * Success means an empty .error file and a non-empty .list file; any other combination counts
     * as an error. Example: both files empty gives true.
     */
    public static Boolean isErrorOccurs() {
        if (remoteErrorFile.length() == 0 && remoteListFile.length() != 0) return false; // no error
        return true; // error occurs
    }

    /**
     * Reads the downloaded .error file; returns Unknown Error instead of throwing.
     */
    public static String getCompileResultContent() {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(remoteErrorFile.getPath()));
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    public static String getListFileContent() {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(remoteListFile.getPath()));
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    public static String getTurninResultContent() {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(localTurninResultTmpFile.getPath()));
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    public static String getPrepareResultContent() {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(localPrepareResultTmpFile.getPath()));
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    public static String getReqextResultContent() {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(localReqextResultTmpFile.getPath()));
            return new String(encoded, "US-ASCII");
        } catch (Exception e) {
            return "Unknown Error";
        }
    }

    /**
     * Returns the remote modification time formatted by SftpATTRS.getMtimeString, or an error
     * text.
     */
    public static String getEditFileLastModifyTime() {
        try {
            SftpATTRS attrs = channelSftp.lstat(remoteEditFileFullPath);
            return attrs.getMtimeString();
        } catch (Exception e) {
            return "error in getting mtime";
        }
    }


    /**
     * File names only, in selection order, each followed by a space.
     */
    public static String getCompileFiles() {
        StringBuilder sb = new StringBuilder();
        for (FileNode fn : compileList) {
            sb.append(fn.fullFileName).append(" ");
        }
        return sb.toString();
    }

    /**
     * Base name of the first selected file without its extension, e.g. main for main.s.
     */
    public static String getDefaultCompileFileName() {
        return compileList.get(0).baseFileName;
    }


    /**
     * Lower-cased, so MAIN.S reports s.
     */
    public static String getCompileFileExtension() {
        return compileList.get(0).fileExt.toLowerCase();
    }
}
