package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Array;
import model.BreakPoint;
import model.Comm;
import model.Const;
import model.DebugInfo;
import model.FileBrowser;
import model.Instruction;
import model.Memory;
import model.Print;
import model.Register;
import model.Stack;
import model.Terminal;
import model.Variable;

/**
 * Debugging an ARM executable through run255, the model called in the order EgtapiController calls it
 */
class DebugTest {

    @BeforeAll
    static void compile() throws Exception {
        Lab.remoteLogin();
        Lab.folder("dbg", "prog.s", Lab.PROGRAM,
                "crash.s", "        .global main\nmain:\n        mov r0, #0\n        ldr r1, [r0]\nStop:\n        nop\nCodeEnd:\n        .data\nDataStart:\nDataEnd:\n",
                "loop.s", "        .global main\nmain:\n        nop\nspin:\n        b spin\nStop:\n        nop\nCodeEnd:\n        .data\nDataStart:\nDataEnd:\n");
        for (String program : new String[] {"prog", "crash", "loop"}) {
            FileBrowser.prepareCompileFile(Lab.select("dbg/" + program + ".s"));
            FileBrowser.compile(program, "asm", "armv6t2");
            assertEquals("", FileBrowser.getCompileResultContent());
        }
    }

    /** The Load button: prepareLoadFile, then the load task */
    static void load(String executable) throws Exception {
        FileBrowser.prepareLoadFile(Lab.select("dbg/" + executable), false);
        reload();
    }

    /** The load task of EgtapiController.load, which Reload runs again on the same executable */
    static void reload() throws Exception {
        Comm.sendCommandNoFlush("quit");
        Comm.sendCommand(Const.run255Remote + " " + FileBrowser.remoteLoadFileFullPath);
        Comm.getResult();
        Register.prelude();
        BreakPoint.prelude();
        Comm.sendCommand("run");
        Instruction.sourceFileUpdated = Comm.getResult().contains("Source file is more recent than executable");
        DebugInfo.prelude();
        Memory.prelude();
        updateData();
    }

    /** EgtapiController.updateData, run after every command */
    static void updateData() throws Exception {
        Instruction.update();
        Memory.update();
        Register.updateAll();
        BreakPoint.updateAll();
        Variable.updateAll();
        Array.updateAll();
        model.List.updateAll();
        Print.update();
    }

    /** A button's task: the command, its reply, then updateData */
    static String button(String command) throws Exception {
        Comm.sendCommand(command);
        String received = Comm.getResult();
        updateData();
        return received;
    }

    static int register(String name) {
        return Register.getRegisterList().get(name).getValue();
    }

    static BreakPoint breakPoint(String name) {
        return BreakPoint.getBreakPointList().get(name);
    }

    @Test
    void loadStopsAtMainWithEveryPanelFilled() throws Exception {
        load("prog.arm");
        assertEquals("mov     r0, #5", Instruction.currInstr);
        assertEquals("mov r0, #5", Instruction.currInstrTranslate);
        assertEquals("prog.s", Instruction.currentFileName);
        assertEquals(4, Instruction.currentLineNumber);
        assertEquals(Lab.PROGRAM.split("\n")[3], Instruction.getListCode().split("\n")[3]);

        assertEquals(breakPoint("main").getAddressDecimal(), register("pc"));
        assertTrue(breakPoint("main").isReached());
        assertEquals(13, breakPoint("Stop").getLineNumber());
        assertFalse(breakPoint("Stop").isReached());

        assertEquals(register("sp"), Memory.getMem_EndAddr());
        assertTrue(((InlineCssTextArea) Memory.getPrettyPrint().getContent()).getText().contains("0x10440:05 00 a0 e3"));
        assertEquals(String.format("0x%08x: 0x00000000\n", register("sp")), Stack.getPrettyPrint().getContent().getText());
    }

    @Test
    void executionMovesAsGdbDoes() throws Exception {
        load("prog.arm");
        button("n");
        assertEquals(5, register("r0"));
        assertEquals(5, Instruction.currentLineNumber);
        assertEquals("mov     r0, #5", Instruction.prevInstr);
        int pc = register("pc");
        button("si");
        assertEquals(pc + 4, register("pc"));

        new BreakPoint("twice");
        BreakPoint.updateAll();
        button("c");
        assertTrue(breakPoint("twice").isReached());
        assertEquals(15, Instruction.currentLineNumber);
        button("fin");
        assertEquals(11, Instruction.currentLineNumber);
        assertEquals(10, register("r0"));
        assertTrue(Stack.getPrettyPrint().getContent().getText().split("\n").length == 3);

        button("c");
        assertTrue(breakPoint("Stop").isReached());
        assertEquals(1, breakPoint("Stop").getHitCount());
        assertEquals(3, register("r2"));
    }

    @Test
    void watchesShowTheirValuesInEachFormat() throws Exception {
        load("prog.arm");
        new Variable("x", "DSI");
        new Variable("b", "HSB");
        new Variable("arr", "BUS");
        new Variable("n2", "DUB");
        new Variable("f", "FLOAT");
        new Variable("msg", "STR");
        new Variable("nosuch", "DSI");
        new Array("arr", "SI", 3);
        new model.List("head", true, new ArrayList<>(Arrays.asList("SI", "LINK")));
        new model.List("n1", false, new ArrayList<>(Arrays.asList("SI", "LINK")));
        new BreakPoint("twice");
        new BreakPoint("nolabel");
        updateData();

        assertFalse(Variable.has("nosuch"));
        assertFalse(BreakPoint.has("nolabel"));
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
        assertTrue(list.contains(":  10\n") && list.contains(":  20\n") && list.endsWith("\t\t\t0x00000000\n"), list);
        assertFalse(model.List.getListList().get("n1").getResult().contains(":  20\n"));

        assertEquals(15, breakPoint("twice").getLineNumber());
        BreakPoint.remove(breakPoint("twice"));
        Comm.sendCommand("info breakpoints");
        assertFalse(Comm.getResult().contains("twice"));

        for (int i = 0; i < 4; i++) button("n");
        assertEquals("#ff0000", Register.getRegisterList().get("r2").getCurrentTfColor());
        assertEquals("#000000", Register.getRegisterList().get("r3").getCurrentTfColor());
        button("n");
        assertEquals("3", Variable.getVariableList().get("x").getResult());
    }

    @Test
    void debugFileBringsTheWatchesBackOnReload() throws Exception {
        load("prog.arm");
        assertFalse(FileBrowser.hasRemoteDebugFile);
        new Variable("x", "HUI");
        new Array("arr", "UB", 2);
        new model.List("head", true, new ArrayList<>(Arrays.asList("SI", "LINK")));
        new BreakPoint("twice");
        Register.getRegisterList().get("r1").setFormat("BUI");
        updateData();
        String content = DebugInfo.getCurrentDebugContent();
        try {
            FileBrowser.updateTargetDebugFile(content);
            FileBrowser.prepareLoadFile(EgtapiController.myTreeItemLinkedList, true);
            assertTrue(FileBrowser.hasRemoteDebugFile);
            assertEquals(".egt.prog.arm", FileBrowser.remoteDebugFileName);
            reload();
            assertEquals(content, DebugInfo.getCurrentDebugContent());
            assertEquals("0xfffffffe", Variable.getVariableList().get("x").getResult());
            assertEquals("arr[0] = 1\narr[1] = 0\n", Array.getArrayList().get("arr").getResult());
            assertTrue(breakPoint("twice").getAddressDecimal() > breakPoint("main").getAddressDecimal());
            assertEquals("BUI", Register.getRegisterList().get("r1").getFormat());
        } finally {
            Comm.sendOneTimeCommand("rm -f ~/cs255/dbg/.egt.prog.arm");
        }
    }

    @Test
    void crashIsReported() throws Exception {
        load("crash.arm");
        String received = button("c");
        assertTrue(Comm.checkError(received).startsWith("Program received signal SIGSEGV"), received);
    }

    @Test
    void interruptStopsAnEndlessLoop() throws Exception {
        load("loop.arm");
        Comm.sendCommand("c");
        Thread.sleep(1000);
        Comm.sendCtrlC();
        assertTrue(Comm.getResult().contains("SIGINT"));
        updateData();
        assertEquals("b spin", Instruction.currInstr);
    }

    @Test
    void sourceNewerThanTheExecutableIsNoticed() throws Exception {
        load("prog.arm");
        assertFalse(Instruction.sourceFileUpdated);
        Comm.sendOneTimeCommand("touch -d tomorrow ~/cs255/dbg/prog.s");
        try {
            load("prog.arm");
            assertTrue(Instruction.sourceFileUpdated);
        } finally {
            Comm.sendOneTimeCommand("touch -r ~/cs255/dbg/prog.arm ~/cs255/dbg/prog.s");
        }
    }

    @Test
    void terminalRunsCommandsOnTheLabMachine() throws Exception {
        Terminal.send("echo egtapi-$((6*7))");
        InputStream in = Terminal.getInput();
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < 100 && !output.toString().contains("egtapi-42\r\n"); i++) {
            while (in.available() > 0) output.append((char) in.read());
            Thread.sleep(100);
        }
        assertTrue(output.toString().contains("egtapi-42\r\n"), output.toString());
    }
}
