/*
 * Holds program-wide settings and lookup values: paths for the run and assembler tools on remote,
 * local and ARM machines, update locations, SSH gateway details, short codes for display formats,
 * numeric error codes, and precompiled regular expressions for syntax highlighting. The path,
 * update and connection fields are public, static and not final, so any class can read or
 * overwrite them at runtime. Each highlighting pattern is one alternation of named groups, so a
 * caller that scans text with a Matcher can check which group matched to pick a style for that
 * span.
 */
package model;

import java.util.regex.Pattern;

/**
 * Constants
 */
public final class Const {

    /**
     * Build number kept as a plain int; like the path fields below it is not final and can be
     * reassigned.
     */
    public static int buildVersion = 20200117;

    public static String run255Remote                   ="/home/labtool/run255";
    public static String as255Remote                    ="/home/labtool/as255";
    public static String rootFolderNameRemote           ="cs255";
    public static String idleMachinePathRemote          ="/tmp/labmachines";
    public static String run255Local                    ="";
    public static String as255Local                     ="";
    public static String rootFolderNameLocal            ="";

    public static String run255Arm                      ="/home/pi/run255";
    public static String as255Arm                       ="/home/pi/as255";
    public static String rootFolderNameArm              ="cs255";

    public static String updateDir                      ="http://www.dept.example/~labtool/Development/";
    public static String updaterCurrentVersionUrl       ="http://www.dept.example/~labtool/current_version";
    public static String updateJarFileName              ="Egt.jar";
    public static String updateJarFileNameNew           ="Egt_new.jar";

    public static String sshLogging                     ="disable";
    public static String remoteGatewayHostName          ="gateway";
    public static String remoteGatewayHost              ="gateway.dept.example";
    public static int remoteGatewayPort                 =22;
    /**
     * Host key in the one-line known-hosts form: host name, key type, then the encoded key,
     * separated by spaces.
     */
    public static String remoteGatewayHostKey           ="gateway.dept.example ssh-rsa AAAAB3NzaC1yc2EAAAABIwAAAQEAv5Nlxt2aeqxKE8qhLC6lN1uLHJXPU5JO+pdPDQNlRA6FGay0MdG87IImRtdTNgASKdJyKhWZbNnCDvTBINxLuIwslwMSrGmApVXHwBhjGhkqGuHqSiK2VI+04VLyim75ywxogkYQwqwRtVLT6SLzHjiDLREL4i/C781NHAZSJ5AJQFkeJsFxMpegLUJv+lCt4ehfvfefVJzecs1dnKl1j249WojuEnRWnZyVZHoi9T7DC7GKGhVmxQhvOdVGnd23G7IXY2LPmL6qqOnpHMaDb32VXf9HhPhFggU+/iRV+UNGRje5yAF2NnH5LiKiGjtiqWAYPeoipBRnXxaQqQ6UfQ==";

    public static int armGatewayPort=22;
    public static String armHostName="armhost1";

    /**
     * Two-letter base codes for signedness and width; the constants below prefix them with B, D or
     * H to give three-letter codes such as "D" + "SI" = "DSI".
     */
    static final String SIGNED_BYTE = "SB";
    static final String SIGNED_SHORT = "SS";
    static final String SIGNED_INT = "SI";
    static final String UNSIGNED_BYTE = "UB";
    static final String UNSIGNED_SHORT = "US";
    static final String UNSIGNED_INT = "UI";
    /**
     * LINK is the only public format code; the others are package-private, so only classes in this
     * package can refer to them.
     */
    public static final String LINK = "LINK";
    static final String BINARY = "B";
    static final String BINARY_SIGNED_BYTE = BINARY + SIGNED_BYTE;   /* "BSB" */
    static final String BINARY_SIGNED_SHORT = BINARY + SIGNED_SHORT; /* "BSS" */
    static final String BINARY_SIGNED_INT = BINARY + SIGNED_INT;     /* "BSI" */
    static final String BINARY_UNSIGNED_BYTE = BINARY + UNSIGNED_BYTE;   /* "BUB" */
    static final String BINARY_UNSIGNED_SHORT = BINARY + UNSIGNED_SHORT; /* "BUS" */
    static final String BINARY_UNSIGNED_INT = BINARY + UNSIGNED_INT;     /* "BUI" */
    static final String DECIMAL_SIGNED_BYTE = "D" + SIGNED_BYTE;     /* "DSB" */
    static final String DECIMAL_SIGNED_SHORT = "D" + SIGNED_SHORT;   /* "DSS" */
    static final String DECIMAL_SIGNED_INT = "D" + SIGNED_INT;   /* "DSI" */
    static final String DECIMAL_UNSIGNED_BYTE = "D" + UNSIGNED_BYTE;     /* "DUB" */
    static final String DECIMAL_UNSIGNED_SHORT = "D" + UNSIGNED_SHORT;   /* "DUS" */
    static final String DECIMAL_UNSIGNED_INT = "D" + UNSIGNED_INT;   /* "DUI" */
    static final String HEX_SIGNED_BYTE = "H" + SIGNED_BYTE;     /* "HSB" */
    static final String HEX_SIGNED_SHORT = "H" + SIGNED_SHORT;   /* "HSS" */
    static final String HEX_SIGNED_INT = "H" + SIGNED_INT;   /* "HSI" */
    static final String HEX_UNSIGNED_BYTE = "H" + UNSIGNED_BYTE;     /* "HUB" */
    static final String HEX_UNSIGNED_SHORT = "H" + UNSIGNED_SHORT;   /* "HUS" */
    static final String HEX_UNSIGNED_INT = "H" + UNSIGNED_INT;   /* "HUI" */
    /**
     * FLOAT and STR are whole codes and are not built from the prefix and base parts.
     */
    static final String FLOAT = "FLOAT";
    static final String STRING = "STR";

    /**
     * Distinct error codes 1 to 4, each one naming a case.
     */
    static final int SEGMENTATION_FAULT = 1;
    static final int NO_STOP_LABEL = 2;
    static final int NO_END_LABEL = 3;
    static final int CMP_NO_DATA_REG = 4;

    static final String MARKER = "(egtapi)";

    // ArmAssembly keywords
    private static final String[] INSTRUCTION_SET_MAIN = {"MOV",
            "MOVW",
            "MOVT",
            "LDR",
            "LDRSB",
            "LDRSH",
            "STR",
            "STRB",
            "STRH",
            "ADD",
            "SUB",
            "RSB",
            "MUL",
            "CMP",
            "B",
            "BL",
            "BEQ",
            "BNE",
            "BLT",
            "BLE",
            "BGT",
            "BGE",
            "POP",
            "PUSH",
            "NEG",
            "BAL"};
    /**
     * Kept apart from the main set so the pattern below can report these instructions in their own
     * named group and style them differently.
     */
    private static final String[] INSTRUCTION_SET_OTHER = {"MVN",
            "LSL",
            "LSR",
            "ASR",
            "ROR",
            "ORR",
            "EOR",
            "LDM",
            "STM",
            "BX",
            "BLX",
            "SWI",
            "SVC",
            "NOP",
            "LDRH",
            "LDRB",
            "LDRD",
            "STRD",
            "LDC",
            "LDC2",
            "CBNZ",
            "CBZ",
            "BXJ",
            "TBB",
            "TBH",
            "ADC",
            "ADR",
            "AND",
            "BIC",
            "CMN",
            "ORN",
            "RSC",
            "SBC",
            "TEQ",
            "TST",
            "MLA",
            "MLS"};
    /**
     * Label words highlighted in assembly source.
     */
    private static final String[] KEYWORDASM = {"main", "Stop", "CodeEnd", "DataStart", "DataEnd"};

    /**
     * The words are joined with "|" and wrapped in word boundaries, so only whole words match. For
     * "BEQ" the alternative "B" matches first, but the closing \b then fails before "E", so the
     * regex backtracks until "BEQ" itself matches.
     */
    private static final String INSTRUCTION_PATTERN_MAIN = "\\b(" + String.join("|", INSTRUCTION_SET_MAIN) + ")\\b";
    private static final String INSTRUCTION_PATTERN_OTHER = "\\b(" + String.join("|", INSTRUCTION_SET_OTHER) + ")\\b";
    private static final String KEYWORD_PATTERN = "\\b(" + String.join("|", KEYWORDASM) + ")\\b";
    /**
     * Parentheses, braces and brackets are escaped because they are regex metacharacters; each
     * pattern matches a single character.
     */
    private static final String PAREN_PATTERN = "\\(|\\)";
    private static final String BRACE_PATTERN = "\\{|\\}";
    private static final String BRACKET_PATTERN = "\\[|\\]";
    private static final String SEMICOLON_PATTERN = "\\;";
    /**
     * The lazy .*? ends a string at the first closing quote, so "a" + "b" gives two matches rather
     * than one. Because . does not match a newline, a string never spans lines.
     */
    private static final String STRING_PATTERN = "\".*?\"";
    private static final String COMMENT_PATTERN = "//[^\n]*" + "|" + "/\\*(.|\\R)*?\\*/";

    /**
     * Matcher.find scans left to right and takes the first alternative that matches at each
     * position. At an opening quote or a comment start only STRING or COMMENT can match, and that
     * match consumes the whole span, so instruction words inside strings and comments are not
     * matched on their own. CASE_INSENSITIVE lets "mov" match the same way as "MOV".
     */
    public static final Pattern PATTERN_ASM = Pattern.compile(
            "(?<INSTRUCTIONMAIN>" + INSTRUCTION_PATTERN_MAIN + ")"
                    + "|(?<INSTRUCTIONOTHER>" + INSTRUCTION_PATTERN_OTHER + ")"
                    + "|(?<KEYWORDASM>" + KEYWORD_PATTERN + ")"
                    + "|(?<PAREN>" + PAREN_PATTERN + ")"
                    + "|(?<BRACE>" + BRACE_PATTERN + ")"
                    + "|(?<BRACKET>" + BRACKET_PATTERN + ")"
                    + "|(?<SEMICOLON>" + SEMICOLON_PATTERN + ")"
                    + "|(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
            , Pattern.CASE_INSENSITIVE
    );

    // C keywords
    private static final String[] KEYWORDC = {"auto",
            "break",
            "case",
            "char",
            "const",
            "continue",
            "default",
            "do",
            "double",
            "else",
            "enum",
            "extern",
            "float",
            "for",
            "goto",
            "if",
            "int",
            "long",
            "register",
            "return",
            "short",
            "signed",
            "sizeof",
            "static",
            "struct",
            "switch",
            "typedef",
            "union",
            "unsigned",
            "void",
            "volatile",
            "while"};

    private static final String KEYWORD_PATTERN_C = "\\b(" + String.join("|", KEYWORDC) + ")\\b";

    /**
     * Built the same way as the assembly pattern but without instruction groups. Because it is
     * case-insensitive, "IF" or "While" are also matched as keywords.
     */
    public static final Pattern PATTERN_C = Pattern.compile(
            "(?<KEYWORDC>" + KEYWORD_PATTERN_C + ")"
                    + "|(?<PAREN>" + PAREN_PATTERN + ")"
                    + "|(?<BRACE>" + BRACE_PATTERN + ")"
                    + "|(?<BRACKET>" + BRACKET_PATTERN + ")"
                    + "|(?<SEMICOLON>" + SEMICOLON_PATTERN + ")"
                    + "|(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
            , Pattern.CASE_INSENSITIVE
    );

    // Java keywords
    private static final String[] KEYWORDJAVA = {"abstract", "assert", "boolean",
            "break", "byte", "case", "char", "class", "continue", "default",
            "do", "double", "else", "enum", "extends", "final", "finally",
            "float", "for", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "null", "package", "private",
            "protected", "public", "return", "short", "static", "strictfp",
            "super", "switch", "synchronized", "this", "throw", "throws",
            "transient", "try", "void", "volatile", "while"};
    private static final String KEYWORD_PATTERN_JAVA = "\\b(" + String.join("|", KEYWORDJAVA) + ")\\b";

    public static final Pattern PATTERN_JAVA = Pattern.compile(
            "(?<KEYWORDJAVA>" + KEYWORD_PATTERN_JAVA + ")"
                    + "|(?<PAREN>" + PAREN_PATTERN + ")"
                    + "|(?<BRACE>" + BRACE_PATTERN + ")"
                    + "|(?<BRACKET>" + BRACKET_PATTERN + ")"
                    + "|(?<SEMICOLON>" + SEMICOLON_PATTERN + ")"
                    + "|(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
            , Pattern.CASE_INSENSITIVE
    );

    /**
     * For text with no known language: only strings and comments are matched.
     */
    public static final Pattern PATTERN_NONE = Pattern.compile(
            "(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
            , Pattern.CASE_INSENSITIVE
    );
}
