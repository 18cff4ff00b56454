package controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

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
import model.Variable;

/**
 * Debugging an ARM executable through run255, in the order EgtapiController runs the model
 */
class DebugTest {

    @BeforeAll
    static void compileAndLoad() throws Exception {
        Lab.remoteLogin();
        Lab.folder("dbg", "prog.s", Lab.PROGRAM);
        FileBrowser.prepareCompileFile(Lab.select("dbg/prog.s"));
        FileBrowser.compile("prog", "asm", "armv6t2");
        assertEquals("", FileBrowser.getCompileResultContent());
        FileBrowser.prepareLoadFile(Lab.select("dbg/prog.arm"), false);
        load();
    }

    /** The load task of EgtapiController.load */
    static void load() throws Exception {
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

    /** EgtapiController.updateData */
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

    @Test
    void loadStopsAtMain() throws Exception {
        System.out.println(Instruction.currInstr + " | " + Instruction.currInstrTranslate + " | " + Instruction.currentLineNumber);
        System.out.println(Instruction.getListCode());
        for (Register r : Register.getRegisterList().values()) System.out.println(r.getValueFormatted() + " " + r.getFormat());
        for (BreakPoint b : BreakPoint.getBreakPointList().values()) System.out.println(b.getBreakPointName() + " " + b.getAddressHex() + " " + b.getFileName() + ":" + b.getLineNumber() + " " + b.isReached() + " " + b.getHitCount());
        new Variable("x", "DSI");
        new Variable("b", "HSB");
        new Variable("f", "FLOAT");
        new Variable("msg", "STR");
        new Variable("nosuch", "DSI");
        new Array("arr", "SI", 3);
        new model.List("head", true, new ArrayList<>(Arrays.asList("SI", "LINK")));
        updateData();
        for (Variable v : Variable.getVariableList().values()) System.out.println(v.getVarName() + "=" + v.getResult() + " @" + v.getAddressHex());
        for (Array a : Array.getArrayList().values()) System.out.println(a.getResult());
        for (model.List l : model.List.getListList().values()) System.out.println(l.getResult());
        Comm.sendCommand("n");
        System.out.println(Comm.getResult());
        updateData();
        System.out.println(Instruction.currInstr + " | " + Instruction.currInstrTranslate);
        Comm.sendCommand("c");
        System.out.println(Comm.getResult());
        updateData();
        for (BreakPoint b : BreakPoint.getBreakPointList().values()) System.out.println(b.getBreakPointName() + " " + b.isReached() + " " + b.getHitCount());
        System.out.println(DebugInfo.getCurrentDebugContent());
    }
}
