/*
 * Command-line tool: compiles the script file named by the first argument with a default XCompiler
 * and writes the bytes to the file named by the second.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import onepoint.script.compiler.XCompiler;
import onepoint.script.compiler.XCompilerException;

/**
 * Compiles a script file into a byte code file.
 * 
 * Usage: java -cp target/classes example/CompileScript.java SCRIPT OUTPUT
 */
public class CompileScript {

    public static void main(String[] arguments) throws Exception {
        byte[] byte_code;
        try (InputStream input_stream = new FileInputStream(arguments[0])) {
            byte_code = new XCompiler().compileScript(input_stream);
        } catch (XCompilerException e) {
            // The message already ends with line and column; the return below only satisfies
            // definite assignment of byte_code.
            System.err.println(arguments[0] + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        // The file is opened only after a successful compile, so a syntax error never creates or
        // truncates the output file.
        try (OutputStream output_stream = new FileOutputStream(arguments[1])) {
            output_stream.write(byte_code);
        }
        System.out.println("Wrote " + byte_code.length + " bytes to " + arguments[1]);
    }
}
