/*
 * Checks Register.format, whose three-letter code gives base (D, H, B), sign (S, U) and width (B,
 * S, I), and that prelude rebuilds the register list.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The register and variable formats: width, sign and base
 */
class RegisterTest {

    @Test
    void widthAndSignComeFromTheFormat() {
        int value = 0xFFFFFF80;
        // 0xFFFFFF80 keeps 0x80 as a byte: signed -128, unsigned 128; as a short 0xFF80 is -128 or
        // 65408.
        assertEquals("-128", Register.format(value, "DSB"));
        assertEquals("128", Register.format(value, "DUB"));
        assertEquals("-128", Register.format(value, "DSS"));
        assertEquals("65408", Register.format(value, "DUS"));
        assertEquals("-128", Register.format(value, "DSI"));
        assertEquals("4294967168", Register.format(value, "DUI"));
        assertEquals("127", Register.format(0x7F, "DSB"));
    }

    @Test
    void baseComesFromTheFormat() {
        assertEquals("0x80", Register.format(0xFFFFFF80, "HUB"));
        // Signed hex puts a minus before the magnitude rather than showing two's complement bits.
        assertEquals("-0x80", Register.format(0xFFFFFF80, "HSB"));
        assertEquals("0xffffff80", Register.format(0xFFFFFF80, "HUI"));
        assertEquals("0b101", Register.format(5, "BUI"));
        // 0xFFFF read as a signed short is -1, so binary prints as -0b1.
        assertEquals("-0b1", Register.format(0xFFFF, "BSS"));
    }

    @Test
    void preludeMakesEveryRegisterOfTheMainWindow() {
        Register.prelude();
        Register.getRegisterList().get("r0").setFormat("BSB");
        // A second prelude discards r0's changed format, so r0 shows the DSI image again and keys
        // stay in this order.
        Register.prelude();
        assertEquals(java.util.List.of("r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10",
                "fp", "ip", "sp", "lr", "pc", "psr"), new java.util.ArrayList<>(Register.getRegisterList().keySet()));
        assertEquals("DSI.png", Register.getRegisterList().get("r0").getImgURL());
    }
}
