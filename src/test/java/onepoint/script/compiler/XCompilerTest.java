/*
 * Unit tests that pin down the byte code layout of XCompiler by building the expected bytes with
 * XByteCodeOutputStream and comparing whole arrays. Code builds instruction sequences and function
 * entries; Script reads a file compiled without source back into its import list, function table,
 * main block and alias map. Opcodes appear only as bare numbers, so each test fixes the exact
 * sequence for a small source. Other tests cover the tokenizer, error positions, warnings for
 * unknown characters and reuse of one compiler.
 */
package onepoint.script.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class XCompilerTest {

    /**
     * Expected byte code, written with the project's own byte code stream.
     */
    private static class Code {
        XByteCodeOutputStream out;
        /**
         * Written with every instruction when source information is on; call line() before the
         * instructions of a new source line.
         */
        int line = 1;

        Code(boolean include_source) {
            out = new XByteCodeOutputStream(include_source);
        }

        Code() {
            this(false);
        }

        Code line(int line) {
            this.line = line;
            return this;
        }

        Code op(int instruction) throws IOException {
            out.writeInstruction((byte) instruction, line);
            return this;
        }

        Code op(int instruction, int operand) throws IOException {
            op(instruction);
            out.writeInt(operand);
            return this;
        }

        Code op(int instruction, String operand) throws IOException {
            op(instruction);
            out.writeString(operand);
            return this;
        }

        /**
         * Writes one function-table entry: name, parameter count, parameter names, body length in
         * bytes, then the body; callers add the empty string that ends the table.
         */
        Code function(String name, String[] parameters, Code code) throws IOException {
            out.writeString(name);
            out.writeInt(parameters.length);
            for (int index = 0; index < parameters.length; index++) {
                out.writeString(parameters[index]);
            }
            out.writeInt(code.out.getPosition());
            out.writeBlock(code.out);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * The parts of compiled byte code without source, read back.
     */
    private static class Script {
        Vector imports = new Vector();
        byte[] functions;
        byte[] main;
        Map aliases;

        /**
         * Asserts the header of a compile without source: "JES", the ints 0 and 2, and a source
         * length of 0, so no source bytes follow.
         */
        Script(byte[] byte_code) throws Exception {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(byte_code));
            assertEquals("JES", in.readUTF());
            assertEquals(0, in.readInt());
            assertEquals(2, in.readInt());
            assertEquals(0, in.readInt());
            for (int count = in.readInt(); count > 0; count--) {
                imports.addElement(in.readUTF());
            }
            // The function table is kept as raw bytes up to and including its empty-name
            // terminator, so comparisons include the two zero bytes that end it.
            int functions_start = byte_code.length - in.available();
            for (String name = in.readUTF(); name.length() > 0; name = in.readUTF()) {
                for (int count = in.readInt(); count > 0; count--) {
                    in.readUTF();
                }
                in.skipBytes(in.readInt());
            }
            int functions_end = byte_code.length - in.available();
            functions = new byte[functions_end - functions_start];
            System.arraycopy(byte_code, functions_start, functions, 0, functions.length);
            main = new byte[in.readInt()];
            in.readFully(main);
            int alias_length = in.readInt();
            // The alias map is Java-serialized after its length and read only when that length is
            // positive; otherwise aliases stays null.
            if (alias_length > 0) {
                aliases = (Map) new ObjectInputStream(in).readObject();
            }
        }
    }

    private static final String[] NONE = new String[0];

    private static XPushBackReader reader(String source) {
        return new XPushBackReader(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] compile(XCompiler compiler, String source) throws Exception {
        return compiler.compileScript(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    private static Script script(String source) throws Exception {
        return new Script(compile(new XCompiler(false), source));
    }

    /**
     * Appends what the compiler adds when main doesn't end in return: the code of return 1 with 0
     * as operand. Function bodies get op(1).op(38) instead, the code of a bare return.
     */
    private static Code defaultReturn(Code code) throws IOException {
        return code.op(3, 0).op(38);
    }

    /**
     * Compiles without source and expects an XCompilerException whose message, position suffix
     * included, matches exactly.
     */
    private static void assertError(String source, String message) throws Exception {
        try {
            compile(new XCompiler(false), source);
            fail("no error for " + source);
        } catch (XCompilerException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void compilesScriptWithSourceAndLines() throws Exception {
        String source = "x = 1;";
        Code main = defaultReturn(new Code(true).op(6, "x").op(3, 1).op(78));
        XByteCodeOutputStream expected = new XByteCodeOutputStream(true);
        expected.writeString("JES");
        expected.writeInt(0);
        expected.writeInt(2);
        // The source goes into the header as its length and UTF-8 bytes; for this ASCII source the
        // char count equals the byte count.
        expected.writeInt(source.length());
        expected.writeByteArray(source.getBytes(StandardCharsets.UTF_8));
        // Then no imports, an empty function table, main behind its length, and a zero alias
        // length.
        expected.writeInt(0);
        expected.writeString("");
        expected.writeInt(main.out.getPosition());
        expected.writeBlock(main.out);
        expected.writeInt(0);

        assertArrayEquals(expected.toByteArray(), compile(new XCompiler(), source));
    }

    @Test
    public void leavesOutSourceInformation() throws Exception {
        Code main = defaultReturn(new Code().op(6, "x").op(3, 1).op(78));
        XByteCodeOutputStream expected = new XByteCodeOutputStream(false);
        expected.writeString("JES");
        expected.writeInt(0);
        expected.writeInt(2);
        expected.writeInt(0);
        expected.writeInt(0);
        expected.writeString("");
        // 16 is the main length without source: op(6, "x") is 1 + 3 bytes, op(3, 1) 5, op(78) 1,
        // and the default return 5 + 1.
        expected.writeInt(16);
        expected.writeBlock(main.out);
        expected.writeInt(0);

        assertArrayEquals(expected.toByteArray(), compile(new XCompiler(false), "x = 1;"));
    }

    @Test
    public void compilesStatements() throws Exception {
        Code expected = new Code().op(6, "a").op(3, 1).op(78);
        // A call is preceded by its arguments and then their count as an int operand, here 0 for
        // f().
        expected.op(3, 0).op(96, "f").op(39);
        // The operand 2 skips the two one-byte instructions of the return inside the if; since the
        // script ends with return a, no default return follows.
        expected.op(6, "a").op(36, 2).op(1).op(38);
        expected.op(6, "a").op(38);

        assertArrayEquals(expected.bytes(), script("{ a = 1; } f(); if (a) { return; } return a;").main);
    }

    @Test
    public void jumpOperandsOfIfElseAndWhileWithSourceInformation() throws Exception {
        String source = "if (a) { b; }\nif (a) {\nb; } else { c; }\nwhile (a) { b; }";
        // With source each instruction is 5 bytes, so the body b; is op(6, "b") at 5 + 3 plus
        // op(39) at 5, 13 bytes, exactly what the first jump skips.
        Code expected = new Code(true).op(6, "a").op(36, 13).op(6, "b").op(39);
        expected.line(2).op(6, "a").line(3).op(36, 13 + 5 + 4).op(6, "b").op(39).op(7, 13).op(6, "c").op(39);
        // Offsets count from the byte after the jump's operand: the back jump covers condition 8,
        // the 9-byte forward jump, body 13 and itself 9, so it is -39.
        expected.line(4).op(6, "a").op(36, 13 + 9).op(6, "b").op(39).op(7, -(13 + 18 + 8));
        defaultReturn(expected);

        byte[] byte_code = compile(new XCompiler(true), source);
        byte[] main = new byte[expected.out.getPosition()];
        // Main sits just before the trailing four-byte alias length, so it is cut from the end of
        // the output.
        System.arraycopy(byte_code, byte_code.length - 4 - main.length, main, 0, main.length);
        assertArrayEquals(expected.bytes(), main);
    }

    @Test
    public void compilesOperands() throws Exception {
        String source = "x = true; x = -5; x = 1.5; x = \"a\\\"b\"; x = f(1, 2); x = o.m(a).f[1]; x = new Foo; x = (1); x = a-1;";
        Code expected = new Code().op(6, "x");
        expected.op(2);
        expected.out.writeBoolean(true);
        expected.op(78).op(6, "x").op(3, -5).op(78).op(6, "x").op(4);
        expected.out.writeFloat(1.5f);
        expected.op(78).op(6, "x").op(5, "a\"b").op(78);
        expected.op(6, "x").op(3, 1).op(3, 2).op(3, 2).op(96, "f").op(78);
        expected.op(6, "x").op(6, "o").op(6, "a").op(3, 1).op(97, "m").op(37, "f").op(3, 1).op(77).op(78);
        // Parentheses leave no code, and a-1 compiles as a, the literal 1 and a separate
        // instruction, unlike the folded -5 above.
        expected.op(6, "x").op(8, "Foo").op(78).op(6, "x").op(3, 1).op(78).op(6, "x").op(6, "a").op(3, 1).op(73).op(78);

        assertArrayEquals(defaultReturn(expected).bytes(), script(source).main);
    }

    @Test
    public void precedenceLevelsGroupLeftToRight() throws Exception {
        String source = "x = a || b && c | d & e == f < g + h * !i++;\n"
                + "y = a - b - c / d % e <= f > g >= h != i instanceof J;\n"
                + "z = ++a-- + --b;";
        Code expected = new Code().op(6, "x");
        String[] names = { "a", "b", "c", "d", "e", "f", "g", "h", "i" };
        for (int index = 0; index < names.length; index++) {
            expected.op(6, names[index]);
        }
        // Each operator in x binds tighter than the one before it, so all nine names come first
        // and the ten instructions follow from the tightest, on i, back out to the ||.
        expected.op(33).op(32).op(74).op(72).op(68).op(66).op(80).op(79).op(65).op(64).op(78);
        // Equal-precedence operators group left to right: a - b is finished before c / d is read,
        // and each comparison follows its right operand.
        expected.op(6, "y").op(6, "a").op(6, "b").op(73).op(6, "c").op(6, "d").op(75).op(6, "e").op(76).op(73);
        expected.op(6, "f").op(69).op(6, "g").op(70).op(6, "h").op(71).op(6, "i").op(67).op(6, "J").op(81).op(78);
        // In ++a-- the instruction also used for --b comes straight after a, so the postfix
        // operator applies before the prefix one.
        expected.op(6, "z").op(6, "a").op(34).op(33).op(6, "b").op(34).op(72).op(78);

        assertArrayEquals(defaultReturn(expected).bytes(), script(source).main);
    }

    @Test
    public void functionTableAndDefaultReturns() throws Exception {
        Script script = script("function f(a, b) { x = a; }\nfunction g() { return 1; }\n");
        Code expected = new Code();
        // A body without return gets op(1).op(38), the code of a bare return; g's explicit return
        // 1 gets nothing extra.
        expected.function("f", new String[] { "a", "b" }, new Code().op(6, "x").op(6, "a").op(78).op(1).op(38));
        expected.function("g", NONE, new Code().op(3, 1).op(38));
        expected.out.writeString("");

        assertArrayEquals(expected.bytes(), script.functions);
        assertArrayEquals(defaultReturn(new Code()).bytes(), script.main);
    }

    @Test
    public void importedClassFieldsAreStatic() throws Exception {
        Script script = script("import a.b.C;\nimport d.*;\nx = C.f.g; y = o.f;");
        // Because C is imported, field access on it and along the chain after it uses a different
        // instruction from field access on the variable o.
        Code expected = new Code().op(6, "x").op(6, "C").op(40, "f").op(40, "g").op(78);
        expected.op(6, "y").op(6, "o").op(37, "f").op(78);

        assertEquals("[a.b.C, d.*]", script.imports.toString());
        assertArrayEquals(defaultReturn(expected).bytes(), script.main);
    }

    @Test
    public void requiredScriptIsCompiledInline() throws Exception {
        Script script = script("require \"lib.jes\";\nimport c.D;\nfunction g() { }\nx = lf(1);");
        Code functions = new Code().function("lf", new String[] { "x" }, new Code().op(6, "x").op(38));
        functions.function("g", NONE, new Code().op(1).op(38));
        functions.out.writeString("");

        // The required script's own import is listed after the requiring script's c.D, and its
        // function lf precedes g in the merged table.
        assertEquals("[c.D, a.b.Lib]", script.imports.toString());
        assertArrayEquals(functions.bytes(), script.functions);
        assertArrayEquals(defaultReturn(new Code().op(6, "x").op(3, 1).op(3, 1).op(96, "lf").op(78)).bytes(), script.main);
    }

    @Test
    public void requiredScriptWithAliasIsKeptApart() throws Exception {
        XCompiler compiler = new XCompiler(false);
        Script script = new Script(compile(compiler, "require \"lib.jes\" as L;\nx = 1;"));
        byte[] library = new Code().function("lf", new String[] { "x" }, new Code().op(6, "x").op(38)).bytes();

        assertEquals("[a.b.Lib]", script.imports.toString());
        // With an alias nothing is merged: the table holds only its two-byte empty-name
        // terminator.
        assertArrayEquals(new byte[] { 0, 0 }, script.functions);
        // The aliased script's entries, without terminator, are kept by the compiler under the
        // alias and also written into the serialized alias map.
        assertArrayEquals(library, (byte[]) compiler.getIncludedScripts().get("L"));
        assertEquals(1, script.aliases.size());
        assertArrayEquals(library, (byte[]) script.aliases.get("L"));
    }

    @Test
    public void requireErrorsAreReported() throws Exception {
        // Column 22 is the ';' after the path, the character read when the missing script is
        // reported.
        assertError("require \"missing.jes\";", "Required script 'missing.jes' could not be found in classpath (line 1, column 22)");
        try {
            compile(new XCompiler(false), "require \"broken.jes\";");
            fail("no error for broken.jes");
        } catch (XCompilerException e) {
            // An error inside a required script is wrapped; the outer message carries the inner
            // error's line and column, not those of the require statement.
            assertEquals("ERROR on compiling script: broken.jes (line 2, column 11)", e.getMessage());
            assertEquals("Bracket-end operator ')' expected (line 2, column 11)", e.getCause().getMessage());
        }
    }

    /**
     * The timeout turns a compiler that loops on unterminated input into a failure instead of a
     * hang.
     */
    @Test(timeout = 10000)
    public void syntaxErrorsGiveTheirLine() throws Exception {
        // Columns count characters read on the line: the ')' is missing where ';' stands, column 7
        // of y = (2;.
        assertError("x = 1;\ny = (2;", "Bracket-end operator ')' expected (line 2, column 7)");
        assertError("x = 1\ny = 2;", "Operator ';' expected after expression statement y (line 2, column 2)");
        assertError("import Foo;", "Import path lacks package name (line 1, column 11)");
        assertError("\nfunction (a) { }", "Function name expected (line 2, column 10)");
        assertError("if (a) { }\nelse if (b) { }", "Start of else block ('{') expected (line 2, column 8)");
        assertError("x = if;", "Only keyword 'new' allowed in primary expression: if (line 1, column 7)");
        assertError("x = 1;\ny = \"a", "String end '\"' expected (line 2, column 6)");
        assertError("x = 1; /* a\n", "Comment end '*/' expected (line 2, column 0)");
    }

    @Test
    public void readsTokens() throws Exception {
        XCompiler compiler = new XCompiler(false);
        XPushBackReader reader = reader("-5 a-- >= 3. // line\n/* block **/ \"a\\\\b\" true false while x");
        // Literals come back as Integer, Float, String and Boolean, keywords as their XKeyword
        // constants, and names as XName, unwrapped below to compare their text.
        Object[] expected = { new Integer(-5), "a", XOperator.DECREMENT, XOperator.GREATER_EQUAL, new Float(3.0f), "a\\b",
                Boolean.TRUE, Boolean.FALSE, XKeyword.WHILE, "x" };
        for (int index = 0; index < expected.length; index++) {
            Object token = compiler._nextToken(reader);
            if (token instanceof XName) {
                token = ((XName) token).getName();
            }
            assertEquals(expected[index], token);
        }
        // Pushing back the last token makes the next call return the same x; after that the end of
        // the source gives null.
        compiler._pushBackToken();
        assertEquals("x", ((XName) compiler._nextToken(reader)).getName());
        assertNull(compiler._nextToken(reader));
    }

    @Test
    public void unknownCharacterLogsWarning() throws Exception {
        final Vector messages = new Vector();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    messages.addElement(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(XCompiler.class.getName());
        logger.addHandler(handler);
        try {
            assertError("x = 1;\n~ y = 2;", "Unknown operator '~' (line 2, column 1)");
        } finally {
            // Loggers are shared across the JVM, so the handler is removed even when the assertion
            // fails.
            logger.removeHandler(handler);
        }
        assertEquals("[Unknown operator]", messages.toString());
    }

    @Test
    public void compilesPartsIntoCallersStream() throws Exception {
        XCompiler compiler = new XCompiler(false);
        XByteCodeOutputStream byte_code = new XByteCodeOutputStream(false);
        // These methods append to the stream they are given: the block ending in return gets
        // nothing appended, and compileFunctions writes entries without the table terminator.
        compiler.compileLogicalOrExpression(reader("a + 1"), byte_code);
        assertTrue(compiler.compileBlock(reader("b; return;"), byte_code));
        compiler.compileFunctions(reader("function f() { }"), byte_code);

        Code expected = new Code().op(6, "a").op(3, 1).op(72).op(6, "b").op(39).op(1).op(38);
        expected.function("f", NONE, new Code().op(1).op(38));
        assertArrayEquals(expected.bytes(), byte_code.toByteArray());
    }

    @Test
    public void oneCompilerCompilesScriptsInTurn() throws Exception {
        XCompiler compiler = new XCompiler(false);
        // Compiling a function first must leave no state behind: the next script's bytes equal
        // those of a fresh compiler.
        compile(compiler, "function f() { }");

        assertArrayEquals(compile(new XCompiler(false), "x = 1;"), compile(compiler, "x = 1;"));
    }
}
