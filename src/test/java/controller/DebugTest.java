/*
 * Drives an ARM program through the debugger from the main window's handlers, then checks the
 * panels and the static model lists (Register, Variable, Array, List, BreakPoint). One setup opens
 * the window, logs in remotely and compiles three sources into dbg. Helpers run a handler and then
 * poll until its button is enabled again or the status line gets new text. Most tests begin with
 * load, which also refreshes the register and stack values read afterwards. Debug file and source
 * timestamp changes are undone in finally blocks so later loads start the same way.
 */
package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Array;
import model.BreakPoint;
import model.Comm;
import model.DebugInfo;
import model.FileBrowser;
import model.Instruction;
import model.Memory;
import model.Register;
import model.Variable;

/**
 * Debugging an ARM executable through run255, from the main window's buttons and fields
 */
class DebugTest {

    /** The main window's fx:id namespace, and its controller */
    static Map<String, Object> main;
    /**
     * Taken from the namespace's "controller" entry, so handlers run on the same controller the
     * window uses.
     */
    static EgtapiController controller;

    @BeforeAll
    static void compile() throws Exception {
        // The window is opened with its alerts answered, then remote login; every test needs both.
        Lab.fx();
        main = Lab.answering(new ArrayList<>(), () -> Lab.open("EgtapiView"));
        controller = (EgtapiController) main.get("controller");
        Lab.remoteLogin();
        // prog.s is the shared sample; crash.s loads through a register set to zero so it faults,
        // and loop.s branches to itself forever.
        Lab.folder("dbg", "prog.s", Lab.PROGRAM,
                "crash.s", "        .global main\nmain:\n        mov r0, #0\n        ldr r1, [r0]\nStop:\n        nop\nCodeEnd:\n        .data\nDataStart:\nDataEnd:\n",
                "loop.s", "        .global main\nmain:\n        nop\nspin:\n        b spin\nStop:\n        nop\nCodeEnd:\n        .data\nDataStart:\nDataEnd:\n");
        for (String program : new String[] {"prog", "crash", "loop"}) {
            FileBrowser.prepareCompileFile(Lab.select("dbg/" + program + ".s"));
            // An empty compile result means success; each executable is then loaded as name.arm.
            FileBrowser.compile(program, "asm", "armv6t2");
            assertEquals("", FileBrowser.getCompileResultContent());
        }
    }

    /** A click on a button of the main window: its handler, then the wait until its task gives the button back */
    static void click(Runnable handler, String button) throws Exception {
        // The wait ends once the button is enabled; this relies on the handler disabling it while
        // its task runs, or the wait passes at once.
        Lab.onFx(() -> {
            handler.run();
            return null;
        });
        Lab.waitFor(() -> !((Button) main.get(button)).isDisable());
    }

    /** Next, Step, Step out, Run: Reload comes back when the command's task is done */
    static void click(Runnable handler) throws Exception {
        // Reload is the button these commands give back, hence the default.
        click(handler, "reloadBT");
    }

    /** An executable selected in the file browser, then the Load button */
    static void load(String executable) throws Exception {
        // Sets the controller's static selection list directly instead of clicking the tree.
        EgtapiController.myTreeItemLinkedList = Lab.select("dbg/" + executable);
        click(controller::load, "loadBT");
    }

    /** A click whose handler answers in the status line: that answer */
    static String status(Runnable handler) throws Exception {
        Label status = (Label) main.get("systemStatusLB");
        // The status is cleared first; otherwise an earlier answer would meet the wait before the
        // new one arrives.
        Lab.onFx(() -> {
            status.setText("");
            handler.run();
            return null;
        });
        Lab.waitFor(() -> status.getText() != null && !status.getText().isEmpty());
        return text("systemStatusLB");
    }

    static String text(String id) throws Exception {
        // A Label or a text input control, whichever the id names.
        return Lab.onFx(() -> main.get(id) instanceof Label ? ((Label) main.get(id)).getText()
                : ((TextInputControl) main.get(id)).getText());
    }

    /** The text of a panel of the main window */
    static String panel(String titledPane) throws Exception {
        // Unwraps TitledPane, VirtualizedScrollPane and InlineCssTextArea, the shape
        // Stack.getPrettyPrint returns.
        return Lab.onFx(() -> ((InlineCssTextArea) ((VirtualizedScrollPane<?>) ((TitledPane) main.get(titledPane)).getContent()).getContent()).getText());
    }

    static void type(String field, String text) throws Exception {
        Lab.onFx(() -> {
            ((TextInputControl) main.get(field)).setText(text);
            return null;
        });
    }

    /** The items of the format menu beside a watch's name field */
    static ObservableList<MenuItem> formats(String field) {
        // The first MenuButton among the field's siblings; null if there is none.
        for (Node node : ((Parent) main.get(field)).getParent().getChildrenUnmodifiable()) {
            if (node instanceof MenuButton) return ((MenuButton) node).getItems();
        }
        return null;
    }

    /** A choice from a menu, through its submenus, as clicks on them make it */
    static void choose(ObservableList<MenuItem> items, String... path) throws Exception {
        Lab.onFx(() -> {
            ObservableList<MenuItem> level = items;
            MenuItem item = null;
            for (String text : path) {
                // get() throws if a text is missing at that level; a non-menu item left before the
                // end makes the next lookup fail on null.
                item = level.stream().filter(candidate -> candidate.getText().equals(text)).findFirst().get();
                level = item instanceof Menu ? ((Menu) item).getItems() : null;
            }
            item.fire();
            return null;
        });
    }

    /** A list watch: its name, its fields chosen one by one, follow link */
    static String addList(String name, boolean followLink, String... fields) throws Exception {
        type("listTF", name);
        // Fields go in order to menus field1, field2 and so on.
        for (int i = 0; i < fields.length; i++) choose(((Menu) main.get("field" + (i + 1))).getItems(), fields[i]);
        Lab.onFx(() -> {
            ((CheckBox) main.get("followLinkCB")).setSelected(followLink);
            return null;
        });
        return status(controller::addList);
    }

    static int register(String name) {
        // Reflects the last Register.updateAll, not a fresh read.
        return Register.getRegisterList().get(name).getValue();
    }

    static BreakPoint breakPoint(String name) {
        return BreakPoint.getBreakPointList().get(name);
    }

    @Test
    void loadStopsAtMainWithEveryPanelFilled() throws Exception {
        load("prog.arm");
        assertEquals("Program stopped at label: \"main\"", text("systemStatusLB"));
        assertEquals("prog.arm", text("targetFileTF"));
        assertEquals("no debug file", text("debugFileTF"));
        assertEquals("mov     r0, #5", text("currInstrTF"));
        assertEquals("mov r0, #5", Instruction.currInstrTranslate);
        assertEquals("prog.s", Instruction.currentFileName);
        assertEquals(4, Instruction.currentLineNumber);
        assertEquals(Lab.PROGRAM.split("\n")[3], Instruction.getListCode().split("\n")[3]);

        // Load stops at main, so pc is main's address and only that breakpoint counts as reached.
        assertEquals(breakPoint("main").getAddressDecimal(), register("pc"));
        assertTrue(breakPoint("main").isReached());
        assertEquals(13, breakPoint("Stop").getLineNumber());
        assertFalse(breakPoint("Stop").isReached());

        assertEquals(register("sp"), Memory.getMem_EndAddr());
        assertTrue(panel("memoryTitlePane").contains("0x10440:05 00 a0 e3"));
        // At load sp equals the memory end address, so Stack.update reads (end - sp) / 4 + 1 = 1
        // word.
        assertEquals(String.format("0x%08x: 0x00000000\n", register("sp")), panel("stackTitlePane"));
    }

    @Test
    void executionMovesAsGdbDoes() throws Exception {
        load("prog.arm");
        // next runs mov r0, #5; step then moves pc by one 4-byte instruction.
        click(controller::next);
        assertEquals(5, register("r0"));
        assertEquals(5, Instruction.currentLineNumber);
        assertEquals("mov     r0, #5", text("prevInstrTF"));
        int pc = register("pc");
        click(controller::step);
        assertEquals(pc + 4, register("pc"));

        type("breakpointTF", "twice");
        assertEquals("breakpoint \"twice\" added", status(controller::addBreakpoint));
        click(controller::run);
        assertTrue(breakPoint("twice").isReached());
        assertEquals(15, Instruction.currentLineNumber);
        click(controller::stepout);
        assertEquals(11, Instruction.currentLineNumber);
        assertEquals(10, register("r0"));
        assertTrue(panel("stackTitlePane").split("\n").length == 3);

        click(controller::run);
        assertEquals("Program stopped at label: \"Stop\"", text("systemStatusLB"));
        assertEquals(1, breakPoint("Stop").getHitCount());
        assertEquals(3, register("r2"));
        // At Stop next stays disabled.
        assertTrue(((Button) main.get("nextBT")).isDisable());
    }

    @Test
    void watchesShowTheirValuesInEachFormat() throws Exception {
        load("prog.arm");
        // Checks run in order: empty name, then missing format.
        assertEquals("Variable name cannot be empty", status(controller::addVariable));
        type("variableTF", "x");
        assertEquals("Variable format has not been set", status(controller::addVariable));
        // Name first, then the menu path. Register.format explains the numbers: b's low byte 0x80
        // read as signed is -128, shown "-0x80"; arr's first halfword 1 in binary is "0b1".
        String[][] variables = {{"x", "D", "SI"}, {"b", "H", "SB"}, {"arr", "B", "US"}, {"n2", "D", "UB"}, {"f", "FLOAT"}, {"msg", "STR"}};
        for (String[] variable : variables) {
            type("variableTF", variable[0]);
            choose(formats("variableTF"), Arrays.copyOfRange(variable, 1, variable.length));
            assertEquals("variable \"" + variable[0] + "\" added", status(controller::addVariable));
        }
        type("variableTF", "x");
        choose(formats("variableTF"), "D", "SI");
        // A duplicate name gives a warning; an unknown one passes on GDB's "No symbol" text.
        assertEquals("Warning: variable x already exist", status(controller::addVariable));
        type("variableTF", "nosuch");
        choose(formats("variableTF"), "D", "SI");
        assertEquals("Error: No symbol \"nosuch\" in current context", status(controller::addVariable));

        type("arrayTF", "arr");
        type("arraySizeTF", "3");
        choose(formats("arrayTF"), "SI");
        assertEquals("array \"arr\" added", status(controller::addArray));
        // A list with no LINK field is rejected.
        assertEquals("List structure must contains exact one link field!", addList("head", true, "SI"));
        assertEquals("list \"head\" added", addList("head", true, "SI", "LINK"));
        assertEquals("list \"n1\" added", addList("n1", false, "SI", "LINK"));
        type("breakpointTF", "twice");
        status(controller::addBreakpoint);
        type("breakpointTF", "nolabel");
        assertEquals("Error: No symbol \"nolabel\" in current context", status(controller::addBreakpoint));

        assertEquals("-2", Variable.getVariableList().get("x").getResult());
        assertEquals("-0x80", Variable.getVariableList().get("b").getResult());
        assertEquals("0b1", Variable.getVariableList().get("arr").getResult());
        assertEquals("20", Variable.getVariableList().get("n2").getResult());
        assertEquals("1.5", Variable.getVariableList().get("f").getResult());
        assertEquals("\"hello\"", Variable.getVariableList().get("msg").getResult());
        assertEquals("0x" + Integer.toHexString(Variable.getVariableList().get("x").getAddressDecimal()),
                Variable.getVariableList().get("x").getAddressHex());
        assertEquals("arr[0] = 1\narr[1] = -2\narr[2] = 3\n", Array.getArrayList().get("arr").getResult());

        String list = model.List.getListList().get("head").getResult();
        // Following links reaches the values 10 and 20 and ends at a null link; n1 without
        // following shows no 20.
        assertTrue(list.contains(":  10\n") && list.contains(":  20\n") && list.endsWith("\t\t\t0x00000000\n"), list);
        assertFalse(model.List.getListList().get("n1").getResult().contains(":  20\n"));

        assertEquals(15, breakPoint("twice").getLineNumber());
        BreakPoint.remove(breakPoint("twice"));
        // The breakpoint must also be gone from GDB, not only from the list.
        Comm.sendCommand("info breakpoints");
        assertFalse(Comm.getResult().contains("twice"));

        for (int i = 0; i < 4; i++) click(controller::next);
        // getCurrentTfColor compares value with previousValue: r2 changed on the last step, r3 did
        // not.
        assertEquals("#ff0000", Register.getRegisterList().get("r2").getCurrentTfColor());
        assertEquals("#000000", Register.getRegisterList().get("r3").getCurrentTfColor());
        click(controller::next);
        assertEquals("3", Variable.getVariableList().get("x").getResult());
    }

    @Test
    void debugFileBringsTheWatchesBackOnReload() throws Exception {
        load("prog.arm");
        type("variableTF", "x");
        choose(formats("variableTF"), "H", "UI");
        status(controller::addVariable);
        type("arrayTF", "arr");
        type("arraySizeTF", "2");
        choose(formats("arrayTF"), "UB");
        status(controller::addArray);
        addList("head", true, "SI", "LINK");
        type("breakpointTF", "twice");
        status(controller::addBreakpoint);
        // The r1 field's context menu sets binary unsigned, which the debug file must keep.
        choose(((TextInputControl) main.get("r1TF")).getContextMenu().getItems(), "B", "UI");
        assertTrue(text("r1TF").startsWith("0b1"), text("r1TF"));
        // Taken before saving; the save alert must show exactly this text, and reload must give it
        // back.
        String content = DebugInfo.getCurrentDebugContent();
        try {
            ArrayList<String> alerts = new ArrayList<>();
            Lab.answering(alerts, () -> {
                controller.saveDebug();
                return null;
            });
            assertEquals(java.util.List.of(content), alerts);
            Lab.waitFor(() -> "\".egt.prog.arm\" was successfully created".equals(((Label) main.get("systemStatusLB")).getText()));
            click(controller::reload, "loadBT");
            assertEquals(".egt.prog.arm", text("debugFileTF"));
            assertEquals(content, DebugInfo.getCurrentDebugContent());
            // x read as hex unsigned: -2 over 32 bits is 0xfffffffe.
            assertEquals("0xfffffffe", Variable.getVariableList().get("x").getResult());
            assertEquals("arr[0] = 1\narr[1] = 0\n", Array.getArrayList().get("arr").getResult());
            assertTrue(breakPoint("twice").getAddressDecimal() > breakPoint("main").getAddressDecimal());
            assertTrue(text("r1TF").startsWith("0b1"), text("r1TF"));
        } finally {
            // Removing the file lets later loads report "no debug file" again.
            Comm.sendOneTimeCommand("rm -f ~/cs255/dbg/.egt.prog.arm");
        }
    }

    @Test
    void crashIsReported() throws Exception {
        load("crash.arm");
        click(controller::run);
        assertTrue(text("systemStatusLB").startsWith("Program received signal SIGSEGV"), text("systemStatusLB"));
        assertTrue(((Button) main.get("nextBT")).isDisable());
    }

    @Test
    void interruptStopsAnEndlessLoop() throws Exception {
        load("loop.arm");
        // Called directly, not through click, since the loop never gives Reload back; the sleep
        // lets it run first.
        Lab.onFx(() -> {
            controller.run();
            return null;
        });
        Thread.sleep(1000);
        click(controller::interrupt);
        assertEquals("b spin", text("currInstrTF"));
    }

    @Test
    void sourceNewerThanTheExecutableIsNoticed() throws Exception {
        Node banner = (Node) main.get("listCodeWarningSP");
        load("prog.arm");
        assertFalse(Lab.onFx(banner::isVisible));
        // A source dated tomorrow is newer than the executable, so the banner should show on load.
        Comm.sendOneTimeCommand("touch -d tomorrow ~/cs255/dbg/prog.s");
        try {
            load("prog.arm");
            assertTrue(Lab.onFx(banner::isVisible));
            click(controller::hideBanner, "loadBT");
            assertFalse(Lab.onFx(banner::isVisible));
        } finally {
            // Gives the source the executable's time again, so later loads show no banner.
            Comm.sendOneTimeCommand("touch -r ~/cs255/dbg/prog.arm ~/cs255/dbg/prog.s");
        }
    }

    /** Threads running a task of the main window */
    static long windowTasks() {
        // Counts threads with a frame in one of the controller's nested or anonymous classes,
        // whose names carry "$".
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(EgtapiController.class.getName() + "$"))).count();
    }

    @Test
    void terminalRunsCommandsOnTheLabMachine() throws Exception {
        AnchorPane pane = (AnchorPane) main.get("terminalPane");
        // opened, closed and opened again: one reader of the shell
        for (int i = 0; i < 3; i++) {
            // The loop toggles the pane open, closed, then open again: translateY 0 when open, its
            // height when closed.
            boolean open = i != 1;
            Lab.onFx(() -> {
                controller.showTerminalPane();
                return null;
            });
            Lab.waitFor(() -> pane.getTranslateY() == (open ? 0 : pane.getHeight()));
        }
        // Reopening must not start a second reader of the shell: exactly one task thread.
        Lab.waitFor(() -> windowTasks() == 1);
        // The shell expands $((6*7)) to 42, so "egtapi-42" can come only from the command's
        // output, not from the echoed input line.
        type("terminalCommandTF", "echo egtapi-$((6*7))");
        Lab.onFx(() -> {
            controller.terminalSend();
            return null;
        });
        Lab.waitFor(() -> ((TextInputControl) main.get("terminalTA")).getText().contains("egtapi-42"));
    }
}
